// Stand-in for the Google Cloud Messaging client library's com.google.android.gcm.GCMRegistrar (written from the app's calls).
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Push registration helpers. The device check needs the Google services package
 * ({@value #GSF_PACKAGE}) to be installed; the registration id and the on-server flag are kept in
 * the app's preferences file {@value #PREFS_NAME}.
 */
public final class GCMRegistrar {

    public static final String GSF_PACKAGE = "com.google.android.gsf";
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String PREFS_NAME = "gcm";

    private static final String TAG = "GCMRegistrar";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device cannot receive pushes. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Lenient: only logs when the app declares no broadcast receiver at all. */
    public static void checkManifest(Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (info.receivers == null || info.receivers.length == 0) {
                Log.w(TAG, "No receiver declared in the manifest of " + context.getPackageName());
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not check the manifest", e);
        }
    }

    /** Asks the push service for a registration id; the answer comes as a REGISTRATION intent. */
    public static void register(Context context, String... senderIds) {
        try {
            StringBuilder senders = new StringBuilder();
            for (String id : senderIds) {
                if (senders.length() > 0) {
                    senders.append(',');
                }
                senders.append(id);
            }
            Intent intent = new Intent(ACTION_REGISTER);
            intent.setPackage(GSF_PACKAGE);
            intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(),
                    PendingIntent.FLAG_IMMUTABLE));
            intent.putExtra("sender", senders.toString());
            context.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "Could not send the registration request", e);
        }
    }

    /** The stored registration id, "" when none. */
    public static String getRegistrationId(Context context) {
        // Returns the stored id even after the app is updated, whereas the library returns "" once
        // the app version differs from the one that stored the id.
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /** Stores the registration id ("" clears it) and returns the previous one. */
    public static String setRegistrationId(Context context, String regId) {
        String old = getRegistrationId(context);
        prefs(context).edit().putString(KEY_REG_ID, regId == null ? "" : regId).commit();
        return old;
    }

    public static boolean isRegisteredOnServer(Context context) {
        // The flag never expires here, whereas in the library it reads false once the on-server
        // lifespan has passed.
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    /** Nothing is held per context here. */
    public static void onDestroy(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
