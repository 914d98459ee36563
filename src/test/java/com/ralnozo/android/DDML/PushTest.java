/*
 * Exercises the app's handling of push messages under Robolectric, with a local backend started
 * before each test and stopped after it. Each test first makes the push services appear on the
 * device by installing their package in the shadow package manager. It then uses deliver to
 * broadcast a push intent and run the intent service that the receiver starts. Finally it checks
 * toasts, alerts, notifications, the push IDs the backend recorded, and the activity a tapped
 * notification opens. setUp and tearDown reset static flags and config that would otherwise carry
 * over from one test to the next.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.ralnozo.android.DDML.menuFragment.BrowserFragment;
import com.ralnozo.android.DDML.object.LoginUser;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import opensource.DeviceUniqueID;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Backend backend;
	Application app;

	@Before
	public void setUp() throws Exception {
		backend = AppRun.startBackend();
		app = RuntimeEnvironment.getApplication();
		// The config is static, so without clearing it a launch would reuse the one loaded by an
		// earlier test instead of fetching it again.
		IMarkerApplication.config = null;
		LoadingActivity.showNewFeature = false;
		MainActivity.isInForeground = false;
	}

	@After
	public void tearDown() {
		backend.stop();
		LoadingActivity.showNewFeature = false;
		MainActivity.isInForeground = false;
	}

	@Test
	public void registrationWarnsOnceWithoutServicesElseSendsNewOrStoredId() throws Exception {
		// The services package is not installed yet, so launching main shows the not-supported
		// toast; the count stays 1 after a second start, so the warning is shown once only.
		AppRun.launchMain();
		assertEquals(app.getString(R.string.gcm_not_supported), ShadowToast.getTextOfLatestToast());
		startMain();
		assertEquals(1, ShadowToast.shownToastCount());

		// Once the services package is present, starting main sends a register request to that
		// package, but the backend gets nothing until the registration reply arrives.
		installServices();
		startMain();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(GCMRegistrar.ACTION_REGISTER, register.getAction());
		assertEquals(GCMRegistrar.GSF_PACKAGE, register.getPackage());
		assertTrue(backend.pushIds.isEmpty());

		// The reply's registration_id is stored locally and sent to the backend, keyed by the
		// device's unique ID.
		deliver(new Intent(GCMRegistrar.ACTION_REGISTRATION).putExtra("registration_id", "reg-1"));
		String deviceId = DeviceUniqueID.getDeviceUniqueID(app);
		assertEquals("reg-1", GCMRegistrar.getRegistrationId(app));
		assertEquals("reg-1", backend.pushIds.get(deviceId));

		// After the backend's record is cleared, a restart sends no new register request yet the
		// backend holds reg-1 again, so the stored ID is resent.
		backend.pushIds.clear();
		startMain();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("reg-1", backend.pushIds.get(deviceId));
	}

	@Test
	public void messageWhileMainIsShownAlertsAndOpensItsDetail() throws Exception {
		installServices();
		AppRun.launchMain();
		// With main in the foreground, the message is shown as an alert and no notification is
		// posted.
		deliver(message("Your coupon is ready", "REQUEST::PUSH?action=alert&target=Welcome"));
		assertEquals("Your coupon is ready", AppRun.alertMessage());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

		// The positive button follows the detail's REQUEST::PUSH link, whose target text then
		// appears in the next alert.
		AppRun.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Welcome", AppRun.alertMessage());
	}

	@Test
	public void messageInBackgroundNotifiesAndOpensInboxOnlyWhenLoggedIn() throws Exception {
		installServices();
		// setUp cleared the foreground flag and the app is not brought to main here, so the
		// message becomes one posted notification.
		AppRun.launch();
		// Clears the launch's starts so that open follows only the activity the notification
		// starts.
		shadowOf(app).clearNextStartedActivities();
		String detail = "REQUEST::PUSH?action=alert&target=Welcome";
		deliver(message("New mail", detail));
		List<Notification> notes = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, notes.size());
		Notification note = notes.get(0);

		// Logged out: the saved notification is dropped.
		MainActivity main = open(note);
		// The started intent carries both extras, but with no stored login the detail is kept
		// neither in the field nor in preferences, and no browser page opens.
		assertEquals("New mail", main.getIntent().getStringExtra("notification_message"));
		assertEquals(detail, main.getIntent().getStringExtra("notification_detail"));
		assertNull(main.notificationDetail);
		assertNull(main.getPreferences(Context.MODE_PRIVATE).getString("notification_detail", null));
		assertFalse(content(main) instanceof BrowserFragment);

		// Logged in: the inbox page opens.
		String deviceId = DeviceUniqueID.getDeviceUniqueID(app);
		// Stores a login whose token the backend issued, encrypted for this device, expiring one
		// day (86400000 ms) from now, under the loginUser key in default preferences.
		LoginUser user = new LoginUser();
		user.setUserId("U1001");
		user.setToken(Backend.encryptToken(backend.issueToken("U1001", deviceId), deviceId));
		user.setExpiryDateTime(String.valueOf(System.currentTimeMillis() + 86400000L));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("loginUser", new Gson().toJson(user)).commit();
		// Opening the same notification again now shows the inbox URL in a BrowserFragment and
		// clears the pending detail.
		main = open(note);
		WebView inbox = ((BrowserFragment) content(main)).webView;
		assertTrue(shadowOf(inbox).getLastLoadedUrl().startsWith(IMarkerApplication.config.getButton_urls().getMenu_my_inbox()));
		assertNull(main.notificationDetail);
	}

	/** Does the push service's part: broadcasts its intent to the app and runs the service the receiver starts. */
	private void deliver(Intent push) {
		// Adds the app's package name as a category so the receiver's filter matches; idling the
		// main looper then lets the receiver run.
		app.sendBroadcast(push.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		// Started services with no component are requests addressed to the push service package,
		// not the app's service; the loop fails the test if the queue empties first.
		do {
			service = shadowOf(app).getNextStartedService();
			assertNotNull("the receiver started no service", service);
		} while (service.getComponent() == null); // requests to the push service itself
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		// Runs the service's handler synchronously on the test thread; settle then lets any
		// alerts, notifications or activities it causes take effect.
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
		AppRun.settle();
	}

	private static Intent message(String message, String detail) {
		// The service reads the message and detail extras; detail is a REQUEST:: link the app acts
		// on.
		return new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("message", message).putExtra("detail", detail);
	}

	/** Taps the notification, and runs the started MainActivity past its 1 s check. */
	private MainActivity open(Notification note) throws Exception {
		// Sending the pending intent starts the activity; idleFor advances the main looper's clock
		// by 1000 ms so the delayed check runs before the result is read.
		note.contentIntent.send();
		MainActivity main = (MainActivity) AppRun.follow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		AppRun.settle();
		return main;
	}

	private Fragment content(MainActivity main) {
		// Returns null when no fragment is in the content frame.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void startMain() {
		AppRun.start(MainActivity.class, new Intent(app, MainActivity.class));
	}

	private void installServices() {
		// A bare PackageInfo with only the package name is enough for the package manager to
		// report the services as installed.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = GCMRegistrar.GSF_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(gsf);
	}
}
