/*
 * Bridges push-service callbacks to the app: registration ids go to IMarkerApplication.regPush,
 * and each message either reaches the running MainActivity directly or becomes a system
 * notification. The foreground choice reads MainActivity's static isInForeground and activity
 * fields, so MainActivity must keep those current. Unregistration and errors are only logged.
 */
package com.ralnozo.android.DDML;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the push service's registrations and messages. A new registration id is sent to the
 * app server. A message ("message" and "detail" extras) is shown as the inbox alert while
 * MainActivity is in the foreground; otherwise it is posted as a notification that opens
 * MainActivity with the notification_message and notification_detail extras.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(MainActivity.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i("i-marker", "GCM registered: " + registrationId);
		// The second argument is passed as null; only the context and the new id come from the
		// push service.
		IMarkerApplication.regPush(context, null, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("i-marker", "GCM unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String detail = intent.getStringExtra("detail");

		// Missing extras arrive as null and are passed on unchanged in both branches.
		if (MainActivity.isInForeground) {
			MainActivity.activity.notificationAlert(message, detail);
		}
		else {
			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.putExtra("notification_message", message);
			notificationIntent.putExtra("notification_detail", detail);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a newer
			// message replaces the extras that an older, still-shown notification would open with.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.icon_inbox)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(message)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id of 0 makes each message replace the previous notification instead of
			// stacking.
			notificationManager.notify(0, builder.build());
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i("i-marker", "GCM error: " + errorId);
	}
}
