/*
 * Runs the app's start-up as a single test that prints each screen instead of asserting anything.
 * It sets the terms-agreed preference from a system property, launches the app, and then prints
 * each activity in turn: its class, the URLs its web views loaded, and any dialog still showing.
 * It keeps following started activities until AppRun.follow returns null. The backend is stopped
 * in the finally block, even when a step throws.
 */
package com.ralnozo.android.DDML;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * The start: launches the app under Robolectric (its host here) with the backend stand-in up,
 * follows each activity it starts, and prints what each shows. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Backend backend = AppRun.startBackend();
		try {
			// -Dstart.termsAgreed=true starts as a later start, the terms agreed before.
			RuntimeEnvironment.getApplication().getSharedPreferences("IMarker", Context.MODE_PRIVATE).edit()
					.putBoolean("bAgreeTNC", Boolean.getBoolean("start.termsAgreed")).commit();
			Activity activity = AppRun.launch();
			// The loop ends when AppRun.follow returns null.
			while (activity != null) {
				print(activity);
				activity = AppRun.follow();
			}
		} finally {
			backend.stop();
		}
	}

	private static void print(Activity activity) {
		System.out.println("Activity: " + activity.getClass().getSimpleName());
		printWebViews(activity.getWindow().getDecorView());
		AlertDialog alert = AppRun.latestAlert();
		// Only a dialog that is still showing is printed, since the latest alert may already have
		// been dismissed in an earlier step.
		if (alert != null && alert.isShowing())
			System.out.println("  Dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
	}

	private static void printWebViews(View view) {
		// Recurses depth-first through the view tree so web views nested in layouts are found;
		// views that have loaded nothing are skipped.
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null)
			System.out.println("  Web view loads: " + shadowOf((WebView) view).getLastLoadedUrl());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printWebViews(((ViewGroup) view).getChildAt(i));
	}
}
