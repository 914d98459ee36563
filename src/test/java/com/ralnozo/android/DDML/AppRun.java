/*
 * Test helpers that play Android's part around the app: they drive the main looper by hand and use
 * AsyncTaskAPI.taskCount, a static counter, to tell when requests are done. Activities are
 * followed through the intents the app starts, one at a time, so a chain of launches can be
 * replayed to its end.
 */
package com.ralnozo.android.DDML;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/**
 * Does the host's part, as Android would: the backend stand-in, the launcher intent, the main
 * looper while the app's tasks finish, and each activity the app starts.
 */
public class AppRun {

	public static Backend startBackend() throws Exception {
		// Cleared first because the counter is static; a test that ended mid-request would leave
		// it above zero and make settle wait its full 10 s.
		AsyncTaskAPI.taskCount = 0;
		return Backend.start(Backend.port());
	}

	/** Runs the main looper until the condition holds (or 10 s pass); returns the condition. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check lets queued work run, so pending posts run at least once
			// even when the condition already holds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean() || System.currentTimeMillis() > end)
				return condition.getAsBoolean();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the main looper until the app's API tasks are done. */
	public static void settle() {
		waitFor(() -> AsyncTaskAPI.taskCount <= 0);
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup drives the activity through create, start and resume before the pending API tasks
		// are awaited.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Starts the launcher activity as the launcher would. */
	public static Activity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(LoadingActivity.class, intent);
	}

	/** A later start: terms agreed, so the launcher goes on to MainActivity. */
	public static MainActivity launchMain() throws ClassNotFoundException {
		RuntimeEnvironment.getApplication().getSharedPreferences("IMarker", Context.MODE_PRIVATE)
				.edit().putBoolean("bAgreeTNC", true).commit();
		// The cast fails with ClassCastException if the chain stops anywhere other than
		// MainActivity.
		return (MainActivity) followAll(launch());
	}

	/** Starts the activity the app asked for last, or returns null when it asked for none. */
	@SuppressWarnings("unchecked")
	public static Activity follow() throws ClassNotFoundException {
		// Robolectric removes the intent from its queue here, so each started activity is followed
		// only once.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Implicit intents, such as a call or mail, have no component and end the chain.
		if (next == null || next.getComponent() == null)
			return null;
		return start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
	}

	/** Follows started activities to the last one. */
	public static Activity followAll(Activity from) throws ClassNotFoundException {
		for (Activity next = follow(); next != null; next = follow())
			from = next;
		return from;
	}

	public static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String alertMessage() {
		AlertDialog alert = latestAlert();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}
}
