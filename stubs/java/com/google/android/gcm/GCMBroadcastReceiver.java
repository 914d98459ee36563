// Stand-in for the Google Cloud Messaging client library's com.google.android.gcm.GCMBroadcastReceiver (written from the app's needs).
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Hands every push intent it gets to the service {@code <app package>.GCMIntentService}. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), getGCMIntentServiceClassName(context));
        try {
            // Starts the service without a wake lock, unlike the library, which holds one until
            // the service has handled the intent.
            context.startService(service);
        } catch (Exception e) {
            Log.w("GCMBroadcastReceiver", "Could not start the push service", e);
        }
        if (isOrderedBroadcast()) {
            setResult(Activity.RESULT_OK, null, null);
        }
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
