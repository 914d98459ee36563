/*
 * Tests the app's start-up path under Robolectric against a local backend: terms on first start,
 * going straight to main later, version checks, token expiry, and server errors. Tests steer the
 * backend by replacing stored files with putStorage, or by storing a login in default preferences
 * before launching. They then follow the activities started and check dialogs, preferences, and
 * the requests the backend logged. setUp clears the static config and new-feature flag so each
 * launch fetches everything again.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.ralnozo.android.DDML.object.LoginUser;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import opensource.DeviceUniqueID;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * One day in milliseconds (86,400,000), used to place token expiries relative to now.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Path from which the backend serves the version check; tests replace its content with
	 * versionCheck output.
	 */
	static final String VERSION_CHECK = "apps/prod/Android/GetVersionCheck.json";
	Backend backend;
	Application app;

	@Before
	public void setUp() throws Exception {
		backend = AppRun.startBackend();
		app = RuntimeEnvironment.getApplication();
		IMarkerApplication.config = null;
		LoadingActivity.showNewFeature = false;
	}

	@After
	public void tearDown() {
		backend.stop();
		LoadingActivity.showNewFeature = false;
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void firstStartShowsTermsThenAgreeOpensMain() throws Exception {
		Activity tnc = AppRun.followAll(AppRun.launch());
		assertTrue(tnc instanceof TNCActivity);
		String deviceId = DeviceUniqueID.getDeviceUniqueID(tnc);
		assertTrue(backend.devices.containsKey(deviceId));
		assertEquals("zh-rTW", prefs().getString("language", null));

		CustomWebView web = (CustomWebView) tnc.findViewById(R.id.tnc_web_view);
		String loaded = shadowOf((WebView) web).getLastLoadedUrl();
		// The expected URL is the terms address plus ?DeviceID=<device
		// id>&LCID=zh-HK&isLogined=false.
		assertEquals(IMarkerApplication.config.getTerms() + "?DeviceID=" + deviceId + "&LCID=zh-HK&isLogined=false", loaded);

		View agree = tnc.findViewById(R.id.tnc_agree_button);
		// The agree button stays hidden until the page finishes loading; calling onPageFinished
		// plays the web engine's part.
		assertEquals(View.INVISIBLE, agree.getVisibility());
		shadowOf((WebView) web).getWebViewClient().onPageFinished(web, loaded);
		assertEquals(View.VISIBLE, agree.getVisibility());
		agree.performClick();
		assertTrue(prefs().getBoolean("bAgreeTNC", false));
		assertTrue(AppRun.follow() instanceof MainActivity);
	}

	@Test
	public void laterStartGoesStraightToMain() throws Exception {
		MainActivity main = AppRun.launchMain();
		CustomWebView home = ((CustomFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).webView;
		assertTrue(shadowOf((WebView) home).getLastLoadedUrl().startsWith(IMarkerApplication.config.getButton_urls().getMenu_home()));
	}

	@Test
	public void versionBelowLeastAsksForMarketUpdate() throws Exception {
		// With both least and latest set to 3.3, the app shows the update alert. Its negative
		// button opens the market page for update_path, and the config is never fetched.
		backend.putStorage(VERSION_CHECK, versionCheck("3.3", "3.3"));
		Activity loading = AppRun.launch();
		assertEquals(loading.getString(R.string.app_update), AppRun.alertMessage());

		AppRun.latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.update", market.getDataString());
		assertFalse(backend.requests.toString().contains("GetConfig.json"));
	}

	@Test
	public void versionBelowLatestRemindsOnceThenGoesOn() throws Exception {
		// With latest above least, a reminder dialog loads reminder_page with _STORAGE_ replaced
		// by the cloud storage URL, and nothing starts while it shows.
		backend.putStorage(VERSION_CHECK, versionCheck("3.0", "3.3"));
		Activity loading = AppRun.launch();
		Dialog reminder = ShadowDialog.getLatestDialog();
		assertTrue(reminder.isShowing());
		WebView page = (WebView) reminder.findViewById(R.id.dialog_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL + "Android/Reminder/reminder.html"));
		assertNull(AppRun.follow());

		reminder.findViewById(R.id.close_button).performClick();
		AppRun.settle();
		assertFalse(reminder.isShowing());
		assertTrue(AppRun.followAll(loading) instanceof TNCActivity);

		// Same latest version again: no reminder, straight on to the terms.
		assertTrue(AppRun.followAll(AppRun.launch()) instanceof TNCActivity);
	}

	@Test
	public void reminderPageClosingOrFailingGoesOn() throws Exception {
		backend.putStorage(VERSION_CHECK, versionCheck("3.0", "3.3"));
		Activity loading = AppRun.launch();
		WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview);
		// The close link and a load error on it both arrive, yet the config is fetched exactly
		// once, so the two do not both continue start-up.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://close");
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "", "http://close");
		AppRun.settle();
		assertEquals(1, backend.requests.stream().filter(r -> r.endsWith("GetConfig.json")).count());
		assertTrue(AppRun.followAll(loading) instanceof TNCActivity);

		// A newer latest version brings the reminder back; a load error on the reminder page
		// itself also continues to the terms.
		backend.putStorage(VERSION_CHECK, versionCheck("3.0", "3.4"));
		loading = AppRun.launch();
		page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview);
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "", shadowOf(page).getLastLoadedUrl());
		AppRun.settle();
		assertTrue(AppRun.followAll(loading) instanceof TNCActivity);
	}

	@Test
	public void tokenExpiredDaysAgoIsRenewed() throws Exception {
		String deviceId = DeviceUniqueID.getDeviceUniqueID(app);
		// An expiry five days ago makes the app post RenewToken; the stored token then decrypts to
		// the one live token, and the stored expiry matches it.
		long expiry = System.currentTimeMillis() - 5 * DAY;
		storeUser(Backend.encryptToken(backend.issueToken("U1001", deviceId, expiry), deviceId), expiry);
		AppRun.launch();

		assertTrue(backend.requests.contains("POST /membership/Api/RenewToken.ashx"));
		LoginUser user = storedUser();
		List<Backend.Token> live = backend.liveTokens("U1001");
		assertEquals(1, live.size());
		assertEquals(live.get(0).token, Backend.decryptToken(user.getToken(), deviceId));
		assertEquals(String.valueOf(live.get(0).expiry), user.getExpiryDateTime());
	}

	@Test
	public void tokenExpiredWithinADayIsKeptAndOverThirtyDaysLogsOut() throws Exception {
		String deviceId = DeviceUniqueID.getDeviceUniqueID(app);
		String token = backend.issueToken("U1001", deviceId);
		// Half a day past expiry, the token is kept and no membership request is sent.
		storeUser(Backend.encryptToken(token, deviceId), System.currentTimeMillis() - DAY / 2);
		AppRun.launchMain();
		assertFalse(backend.requests.toString().contains("/membership/"));

		// At 31 days past expiry, the app posts Logout rather than RenewToken, and the backend
		// marks the token dead. The stored user is then removed, so the menu shows the seven
		// logged-out rows.
		long expiry = System.currentTimeMillis() - 31 * DAY;
		token = backend.issueToken("U1001", deviceId, expiry);
		storeUser(Backend.encryptToken(token, deviceId), expiry);
		MainActivity main = AppRun.launchMain();
		assertTrue(backend.requests.contains("POST /membership/Api/Logout.ashx"));
		assertFalse(backend.requests.contains("POST /membership/Api/RenewToken.ashx"));
		assertFalse(backend.tokens.get(token).live);
		assertEquals(token, backend.logouts.get(0).get("Token"));
		assertNull(storedUser());
		assertEquals(7, main.mainMenuListFragment.getListAdapter().getCount()); // the logged-out rows
	}

	@Test
	public void backendRefusingShowsServerErrorAndRetryStartsAgain() throws Exception {
		String target = "apps/Common/Android/GetServerTarget.json";
		// Text that is not the expected JSON makes start-up show the server error; putting null
		// back restores the served target, and the retry reaches the terms.
		backend.putStorage(target, "Service unavailable");
		Activity loading = AppRun.launch();
		assertEquals(loading.getString(R.string.server_error), AppRun.alertMessage());

		backend.putStorage(target, null);
		AppRun.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppRun.followAll(loading) instanceof TNCActivity);
	}

	private android.content.SharedPreferences prefs() {
		return app.getSharedPreferences("IMarker", Context.MODE_PRIVATE);
	}

	private static String versionCheck(String least, String latest) {
		// Builds the version check JSON; the app replaces _STORAGE_ in reminder_page with the
		// cloud storage URL, as the reminder test asserts.
		return "{\"least_version\":\"" + least + "\",\"latest_version\":\"" + latest + "\","
				+ "\"reminder_page\":\"_STORAGE_/Android/Reminder/reminder.html\","
				+ "\"feature_page\":\"_STORAGE_/Android/NewFeature/v_APP_/_LCID_/index.html\","
				+ "\"update_path\":\"com.example.update\"}";
	}

	private void storeUser(String eToken, long expiry) {
		LoginUser user = new LoginUser();
		user.setUserId("U1001");
		user.setUserName("alice");
		user.setToken(eToken);
		user.setExpiryDateTime(String.valueOf(expiry));
		// Writes the user as JSON under the loginUser key in default preferences, where the app
		// reads the login.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("loginUser", new Gson().toJson(user)).commit();
	}

	private LoginUser storedUser() {
		// With no stored login the default "" is read, which Gson parses to null, so callers get
		// null after a logout.
		return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(app).getString("loginUser", ""), LoginUser.class);
	}
}
