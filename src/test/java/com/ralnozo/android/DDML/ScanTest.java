/*
 * Tests QR and marker scanning from MainActivity under Robolectric, each with a local backend and
 * a launched main activity. scan turns the camera feature on, taps the scan button and takes the
 * scanner request. It passes the request to answer, which replays pause, result and resume in
 * Android's order so the activity handles the result as it would on return. Assertions read the
 * content fragment's web view, alerts, started activities, and the scans the backend recorded;
 * lastScan gives the newest. tearDown clears MainActivity's static scan callback and result so one
 * test's scan cannot leak into the next.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.client.android.CaptureActivity;
import com.ralnozo.android.DDML.menuFragment.BrowserFragment;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	Backend backend;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		backend = AppRun.startBackend();
		main = AppRun.launchMain();
		// Drops activities started during launch, so later queries see only what the scans start.
		shadowOf(main).clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		backend.stop();
		MainActivity.scanCallback = null;
		// The result field is not reachable by name from here, so it is reset by reflection.
		ReflectionHelpers.setStaticField(MainActivity.class, "result", null);
	}

	private void camera(boolean present) {
		// The scan button and the page's scan request both check this feature before starting the
		// scanner.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, present);
	}

	/** Taps Scan and plays the camera's part: the scanner's result for that request. */
	private void scan(String text, boolean marker) {
		camera(true);
		main.findViewById(R.id.nav_scan_btn).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// Removes the scanner request so later checks see only the activities the result itself
		// starts.
		shadowOf(main).clearNextStartedActivities();
		answer(request, text, marker);
	}

	/** As Android returns to MainActivity: pause, the result, resume. */
	private void answer(Intent request, String text, boolean marker) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(main);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra("result", text).putExtra("isImarker", marker));
		instrumentation.callActivityOnResume(main);
		AppRun.settle();
	}

	/**
	 * A pause and resume with no result; the scan counts of 1 and 2 after it show that resuming
	 * does not resend the last scan.
	 */
	private void resume() {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		AppRun.settle();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppRun.settle();
	}

	private CustomFragment content() {
		return (CustomFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private String browserUrl() {
		Fragment f = content();
		// Returns null when the page is not a BrowserFragment, so a caller's startsWith then fails
		// the test with a NullPointerException.
		return f instanceof BrowserFragment ? shadowOf((WebView) ((BrowserFragment) f).webView).getLastLoadedUrl() : null;
	}

	private Map<String, String> lastScan() {
		// Fails with an index of -1 if the backend has recorded no scan yet.
		return backend.scans.get(backend.scans.size() - 1);
	}

	/** The page's web view navigates to url, as the web engine would. */
	private void navigate(String url) {
		WebView web = content().webView;
		// The assertion requires the client to take over the URL, which is how REQUEST:: links
		// reach the app.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		AppRun.settle();
	}

	@Test
	public void scanButtonNeedsACameraThenStartsTheScanner() {
		camera(false);
		main.findViewById(R.id.nav_scan_btn).performClick();
		// With no camera the app shows this alert and starts nothing.
		assertEquals("此裝置不支援鏡頭", AppRun.alertMessage());
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		camera(true);
		main.findViewById(R.id.nav_scan_btn).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(MainActivity.SCAN_ACTIVITY, started.requestCode);
	}

	@Test
	public void trustedQrOpensAtOnceAndIsStillSent() {
		// A QR holding the backend's own webapp address opens at once with a DeviceID query added,
		// and is still reported with Type NONE and no dialog.
		String qr = backend.baseUrl() + "webapp/en-US/Article/Details/4001";
		scan(qr, false);

		assertTrue(browserUrl().startsWith(qr + "?DeviceID="));
		assertEquals(1, backend.scans.size());
		assertEquals(qr, lastScan().get("Value"));
		assertEquals("NONE", lastScan().get("Type"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void qrReplyOpensItsPageOrAlertsOnce() {
		// The backend's reply to the text decides what happens: this one opens a merchant page and
		// the next gives an alert.
		scan("DDML-QR-URL-1", false);
		assertTrue(browserUrl().startsWith(backend.baseUrl() + "webapp/en-US/Merchant/Details/2001?"));
		resume();
		assertEquals(1, backend.scans.size());

		scan("DDML-QR-ALERT-1", false);
		assertEquals("This campaign has ended.", AppRun.alertMessage());
		resume();
		assertEquals(2, backend.scans.size());
	}

	@Test
	public void unknownQrTextOffersOpenOrDisclaimer() throws Exception {
		// Names the trusted address but is on another host: asked of the server, then offered.
		String lookalike = "http://evil.example/" + backend.baseUrl() + "webapp/";
		scan(lookalike, false);
		assertEquals(lookalike, lastScan().get("Value"));
		// The app reports the text, then offers it to the user; the negative button closes the
		// offer and starts nothing.
		AlertDialog offer = AppRun.latestAlert();
		assertEquals(lookalike, shadowOf(offer).getMessage().toString());
		press(offer, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(offer.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		scan("www.example.org/menu", false);
		press(AppRun.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.org/menu", view.getDataString());

		// Plain text is shown in an alert; its negative button opens QRDisclaimerActivity, whose
		// page has a query added and whose agree button finishes it.
		scan("Hello from a poster", false);
		assertEquals("Hello from a poster", AppRun.alertMessage());
		press(AppRun.latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		Activity disclaimer = AppRun.follow();
		assertTrue(disclaimer instanceof QRDisclaimerActivity);
		WebView web = (WebView) disclaimer.findViewById(R.id.tnc_web_view);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(IMarkerApplication.config.getQRDisclaimer() + "?"));
		disclaimer.findViewById(R.id.tnc_agree_button).performClick();
		assertTrue(disclaimer.isFinishing());
	}

	@Test
	public void markerScanAndPageMarkerGoEncryptedToTheServer() {
		// With isImarker set, the scan is sent as Kind IMARKER and the reply opens a campaign
		// page.
		scan("1001", true);
		assertEquals("IMARKER", lastScan().get("Kind"));
		assertEquals("1001", lastScan().get("Value"));
		assertTrue(browserUrl().startsWith(backend.baseUrl() + "webapp/en-US/Campaign/Details/3001?"));

		// The page's link carries an encrypted marker ID; the app sends it to the backend as the
		// plain value 1002 and shows the backend's alert.
		navigate("REQUEST::GOTO_IMARKER?target=" + Backend.encryptMarkerId(1002));
		assertEquals("1002", lastScan().get("Value"));
		assertEquals("This marker is not active yet.", AppRun.alertMessage());
	}

	@Test
	public void pageScanRequestStoresCallbackAndStartsTheScanner() {
		camera(false);
		// The page's scan request checks the camera first and shows the same no-camera alert when
		// it is missing.
		navigate("REQUEST::SCAN?callback=onScanned");
		assertEquals(main.getString(R.string.device_no_camera), AppRun.alertMessage());
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		camera(true);
		navigate("REQUEST::SCAN?callback=onScanned");
		// With a camera, the callback name is kept statically and the scanner starts under the web
		// view's own request code.
		assertEquals("onScanned", MainActivity.scanCallback);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(MainActivity.SCAN_ACTIVITY_FROM_WEBVIEW, started.requestCode);

		// A result for the web view request code still goes through the backend lookup and shows
		// its alert.
		answer(started.intent, "DDML-QR-ALERT-1", false);
		assertEquals("This campaign has ended.", AppRun.alertMessage());
	}

	@Test
	public void qrTextInChineseReachesTheServerIntact() {
		// Checks that non-ASCII text survives encoding on the way to the backend.
		scan("歡迎光臨", false);
		assertEquals("歡迎光臨", lastScan().get("Value"));
	}
}
