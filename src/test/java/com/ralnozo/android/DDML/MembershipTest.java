/*
 * Drives the app's sign-in features end to end under Robolectric against a Backend started fresh
 * for each test. It covers login from the menu and from a page request, the account-creation and
 * forgotten-password screens, forced login and logout from a page, the like button's favourite
 * toggling and the inbox badge. Helpers seed a signed-in user by committing a LoginUser as JSON
 * under "loginUser" in default shared preferences, with its token encrypted for this device. They
 * fake page navigation by calling the WebView client's shouldOverrideUrlLoading directly, and they
 * use AppRun to settle pending work, follow a launched activity and poll conditions. tearDown
 * clears static state so every test starts from a fresh launch.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.object.LoginUser;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;
import opensource.DeviceUniqueID;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
	/**
	 * Started in setUp and stopped in tearDown; tests read and change its token, favourite and
	 * inbox tables directly to set up cases and check results.
	 */
	Backend backend;
	/**
	 * Tokens are issued for this device ID and encrypted and decrypted with it, so a stored token
	 * matches what the app computes on this device.
	 */
	String device;

	@Before
	public void setUp() throws Exception {
		backend = AppRun.startBackend();
		device = DeviceUniqueID.getDeviceUniqueID(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		backend.stop();
		// These static fields outlive the activity, so clearing them keeps one test's login
		// callback and config from reaching the next test's launch.
		MainActivity.loginCallback = null;
		IMarkerApplication.config = null;
	}

	/** A user logged in earlier: a token the stand-in issued, stored as the app stores it. */
	private String storeUser(String userId) {
		// The token is live on the backend before the app starts. The user is committed
		// synchronously with commit, so launchMain already finds a logged-in user. The plain token
		// is returned so a test can look it up in backend.tokens.
		String token = backend.issueToken(userId, device);
		LoginUser user = new LoginUser();
		user.setUserId(userId);
		user.setToken(Backend.encryptToken(token, device));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("loginUser", new Gson().toJson(user)).commit();
		return token;
	}

	private LoginUser storedUser() {
		// When nothing is stored, the default "" parses to null with Gson, which is what
		// assertNull(storedUser()) relies on after a failed login or a logout.
		return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("loginUser", ""), LoginUser.class);
	}

	private static CustomFragment page(MainActivity main) {
		// Page requests are sent through the webView of the fragment that currently fills the
		// content frame.
		return (CustomFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static boolean navigate(WebView view, String url) {
		// Returns true when the app's client takes over the URL, which is how a page's REQUEST::
		// links reach native code.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	private static void navigate(Activity activity, int webViewId, String url) {
		navigate((WebView) activity.findViewById(webViewId), url);
	}

	private static String loaded(Activity activity, int webViewId) {
		return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
	}

	private static int menuRows(MainActivity main) {
		// The tests expect 7 rows when logged out and 9 when logged in.
		return main.mainMenuListFragment.getListAdapter().getCount();
	}

	private static LoginActivity loginFromMenu(MainActivity main) throws Exception {
		// The tests treat menu position 1 as the login entry and cast what it launches to
		// LoginActivity.
		main.mainMenuListFragment.getListView().performItemClick(null, 1, 1);
		return (LoginActivity) AppRun.follow();
	}

	private static void submitLogin(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.login_username)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		// The click is followed by settle, so the login request and its outcome have run before
		// the caller asserts.
		tap(login.findViewById(R.id.login_button));
	}

	/** LoginActivity's result reaches MainActivity, which then resumes, as Android does. */
	private static void returnFromLogin(MainActivity main, LoginActivity login) {
		// The result is delivered first and onResume is called after it, in Android's order, so
		// the code that runs on resume already sees the login result and can rebuild the menu.
		shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		((Instrumentation) ReflectionHelpers.getField(main, "mInstrumentation")).callActivityOnResume(main);
		AppRun.settle();
	}

	/** Clicks the button with this text (android:onClick buttons have no id). */
	private static void clickText(Activity activity, int textRes) {
		ArrayList<View> found = new ArrayList<View>();
		// The match is on the label text taken from resources. The first match is tapped, and
		// get(0) throws if nothing on screen carries that text.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textRes), View.FIND_VIEWS_WITH_TEXT);
		tap(found.get(0));
	}

	private static void tap(View view) {
		view.performClick();
		// Settling after every click lets the work the click posted run before the test looks at
		// the outcome.
		AppRun.settle();
	}

	@Test
	public void menuLoginStoresEncryptedTokenAndSwitchesMenu() throws Exception {
		MainActivity main = AppRun.launchMain();
		assertEquals(7, menuRows(main));
		LoginActivity login = loginFromMenu(main);

		// A wrong password shows the error alert and leaves no user stored.
		submitLogin(login, "alice", "wrong");
		assertEquals("Invalid user name or password.", AppRun.alertMessage());
		assertNull(storedUser());

		submitLogin(login, "alice", "secret1");
		// The correct password finishes LoginActivity with LOGIN_RESULT as its result code.
		assertTrue(login.isFinishing() && shadowOf(login).getResultCode() == LoginActivity.LOGIN_RESULT);
		LoginUser user = storedUser();
		assertEquals("U1001", user.getUserId());
		// The stored token is decrypted with the device ID and must be one of the tokens the
		// backend still holds as live for U1001.
		String token = Backend.decryptToken(user.getToken(), device);
		assertTrue(backend.liveTokens("U1001").stream().anyMatch(t -> t.token.equals(token)));

		returnFromLogin(main, login);
		// The menu switches to the 9-row form only after the result reaches MainActivity and it
		// resumes.
		assertEquals(9, menuRows(main));
	}

	@Test
	public void pageLoginRequestLoadsThePageAgainAfterLogin() throws Exception {
		MainActivity main = AppRun.launchMain();
		WebView web = page(main).webView;
		String pageUrl = backend.baseUrl() + "webapp/en-US/Merchant/Details/2001";
		// The ?REQUEST::LOGIN suffix on a detail page asks for a login and then a return to that
		// same page.
		assertTrue(navigate(web, pageUrl + "?REQUEST::LOGIN"));

		LoginActivity login = (LoginActivity) AppRun.follow();
		submitLogin(login, "alice", "secret1");
		returnFromLogin(main, login);

		String reloaded = shadowOf(web).getLastLoadedUrl();
		// The reload is the page URL followed by DeviceID, then UserID and eToken, so the page
		// receives the new credentials. An example is
		// pageUrl?DeviceID=<device>…&UserID=U1001&eToken=….
		assertTrue(reloaded, reloaded.startsWith(pageUrl + "?DeviceID=" + device) && reloaded.contains("&UserID=U1001&eToken="));
	}

	@Test
	public void createAccountOpensFromLoginAndFromPageAndClosesOnCallback() throws Exception {
		MainActivity main = AppRun.launchMain();
		// The create-account screen loads this prefix: the two callback URLs are URL-encoded query
		// values, and DeviceID follows them.
		String registration = backend.baseUrl() + "membership/Registration.aspx?callbackSuccess="
				+ "http%3A%2F%2Fwww.yahoo.com%2F&callbackFail=http%3A%2F%2Fwww.google.com&DeviceID=";

		assertTrue(navigate(page(main).webView, "REQUEST::REGISTER"));
		Activity fromPage = AppRun.follow();
		assertTrue(loaded(fromPage, R.id.acc_create_web_view).startsWith(registration));
		// Reaching a URL under the success callback closes the screen.
		navigate(fromPage, R.id.acc_create_web_view, "http://www.yahoo.com/?done=1");
		assertTrue(fromPage.isFinishing());

		// The same screen also opens from the login screen's button, and reaching the fail
		// callback closes it too.
		loginFromMenu(main).findViewById(R.id.create_account_button).performClick();
		Activity fromLogin = AppRun.follow();
		navigate(fromLogin, R.id.acc_create_web_view, "http://www.google.com/?error=1");
		assertTrue(fromLogin.isFinishing());
	}

	@Test
	public void forgotPasswordChecksUserThenOpensPinPages() throws Exception {
		LoginActivity login = loginFromMenu(AppRun.launchMain());
		login.findViewById(R.id.forgot_password_button).performClick();
		Activity forgot = AppRun.follow();
		String notFound = forgot.getString(R.string.cannot_find_email);

		// Submitting an empty field shows the not-found message.
		clickText(forgot, R.string.submit);
		assertEquals(notFound, AppRun.alertMessage());
		AppRun.latestAlert().dismiss();
		((EditText) forgot.findViewById(R.id.forgot_email)).setText("nobody");
		clickText(forgot, R.string.submit);
		// An unknown address raises a fresh alert with the same message, since the earlier one was
		// dismissed.
		assertTrue(AppRun.latestAlert().isShowing());
		assertEquals(notFound, AppRun.alertMessage());

		((EditText) forgot.findViewById(R.id.forgot_email)).setText("alice@example.com");
		// A known address closes the form, and the backend records a reset request carrying that
		// user's ID.
		clickText(forgot, R.string.submit);
		assertTrue(forgot.isFinishing());
		assertEquals("U1001", backend.passwordResets.get(0).get("UserID"));
		Activity process = AppRun.follow();
		// The PIN-process page receives the address URL-encoded as Username, ahead of the
		// callbacks.
		assertTrue(loaded(process, R.id.forgot_password_verify_pin_process_web_view).startsWith(backend.baseUrl()
				+ "membership/ForgotPasswordVerifyPinProcess.aspx?Username=alice%40example.com&callbackSuccess=http%3A%2F%2Fwww.yahoo.com%2F&"));
		navigate(process, R.id.forgot_password_verify_pin_process_web_view, "http://www.yahoo.com/?ok=1");
		assertTrue(process.isFinishing());

		// Reopening the form and choosing Verify PIN leads to the PIN page instead, and reaching
		// the fail callback closes it.
		login.findViewById(R.id.forgot_password_button).performClick();
		clickText(AppRun.follow(), R.string.verify_pin);
		Activity pin = AppRun.follow();
		assertTrue(loaded(pin, R.id.forgot_password_verify_pin_web_view)
				.startsWith(backend.baseUrl() + "membership/ForgotPasswordVerifyPin.aspx?callbackSuccess="));
		navigate(pin, R.id.forgot_password_verify_pin_web_view, "http://www.google.com/?fail=1");
		assertTrue(pin.isFinishing());
	}

	@Test
	public void forceLoginRequestStoresUserAndRestartsMainLoggedIn() throws Exception {
		MainActivity main = AppRun.launchMain();
		String token = backend.issueToken("U1002", device);
		// FORCE_LOGIN carries the user ID, name, a token the backend issued for this device, and
		// an expiry as plain query values.
		assertTrue(navigate(page(main).webView, "REQUEST::FORCE_LOGIN?UserID=U1002&Username=bob&Token=" + token + "&ExpiryTime=99"));
		// MainActivity finishes itself so that it restarts in the logged-in state.
		assertTrue(main.isFinishing());

		LoginUser user = storedUser();
		// The regex fixes the JSON field names and their order from userId through loginType, so
		// renaming or reordering LoginUser fields breaks this check.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("loginUser", "")
				.matches(".*\"userId\":\"U1002\",\"userName\":\"bob\",.*\"expiryDateTime\":\"99\",\"loginType\":1.*"));
		assertEquals(token, Backend.decryptToken(user.getToken(), device));
		// The restarted MainActivity shows the 9-row logged-in menu.
		assertEquals(9, menuRows((MainActivity) AppRun.follow()));
	}

	@Test
	public void logoutRequestEndsTokenAndRestartsMainLoggedOut() throws Exception {
		String token = storeUser("U1001");
		MainActivity main = AppRun.launchMain();
		assertEquals(9, menuRows(main));

		assertTrue(navigate(page(main).webView, "REQUEST::LOGOUT"));
		// settle lets the logout call reach the backend before the token's live flag is checked.
		AppRun.settle();
		assertFalse(backend.tokens.get(token).live);
		assertNull(storedUser());
		assertTrue(main.isFinishing());

		MainActivity restarted = (MainActivity) AppRun.follow();
		assertEquals(7, menuRows(restarted));
		// Opening the nav menu after the restart shows no inbox badge, because no user is logged
		// in any more.
		tap(restarted.findViewById(R.id.nav_menu_btn));
		assertEquals(View.GONE, restarted.findViewById(R.id.count_icon).getVisibility());
	}

	@Test
	public void likeButtonShowsAndFlipsTheStoredFavourite() throws Exception {
		String token = storeUser("U1001");
		// Node 2001 of type Merchant is already a favourite before the page opens, so the like
		// button should start out selected.
		backend.favourites.computeIfAbsent("U1001", k -> ConcurrentHashMap.newKeySet()).add("Merchant/2001");
		CustomFragment page = page(AppRun.launchMain());
		((JSInterface) shadowOf(page.webView).getJavascriptInterface("AndroidFunction"))
				.SetShareInfo("NodeID=2001&NodeType=Merchant&isShareEnabled=true&ShareText=Coffee");
		AppRun.settle();
		View like = page.getView().findViewById(R.id.scan_like_button);
		assertTrue(like.isSelected());

		// Each tap flips the backend favourite and the button's selected state together.
		tap(like);
		assertFalse(like.isSelected() || backend.isFavourite("U1001", "Merchant", "2001"));
		tap(like);
		assertTrue(like.isSelected() && backend.isFavourite("U1001", "Merchant", "2001"));

		// With the token ended, the next tap fails: a toast asks for a new login and the button
		// keeps its state.
		backend.tokens.get(token).live = false;
		tap(like);
		assertEquals("Please log in again.", ShadowToast.getTextOfLatestToast());
		assertTrue(like.isSelected());
	}

	@Test
	public void likeButtonLoggedOutAsksToLogIn() throws Exception {
		MainActivity main = AppRun.launchMain();
		CustomFragment page = page(main);
		// With no user logged in, the node info arrives through a SETNODEINFO request instead of
		// the JS bridge.
		navigate(page.webView, "REQUEST::SETNODEINFO?NodeID=2001&NodeType=Merchant&isShareEnabled=true&ShareText=Coffee");
		AppRun.settle();

		// Like without a login raises the login_required alert, and its positive button opens
		// LoginActivity.
		page.getView().findViewById(R.id.scan_like_button).performClick();
		assertEquals(main.getString(R.string.login_required_msg), AppRun.alertMessage());
		tap(AppRun.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(AppRun.follow() instanceof LoginActivity);
	}

	@Test
	public void inboxBadgeShowsCountAndOpensInbox() throws Exception {
		storeUser("U1001");
		backend.setInboxCount("U1001", 3);
		MainActivity main = AppRun.launchMain();
		TextView badge = (TextView) main.findViewById(R.id.count_icon);

		// The count is fetched in the background, so waitFor polls until the badge appears.
		main.findViewById(R.id.nav_menu_btn).performClick();
		assertTrue(AppRun.waitFor(() -> badge.getVisibility() == View.VISIBLE));
		assertEquals("3", badge.getText().toString());
		ListView menu = main.mainMenuListFragment.getListView();
		TextView row = (TextView) menu.getAdapter().getView(3, null, menu).findViewById(R.id.menu_count);
		// Visibility and text are joined into one string: VISIBLE is 0, so "03" is expected.
		assertEquals(View.VISIBLE + "3", row.getVisibility() + row.getText().toString());

		// A count of 0 hides the badge. Nav buttons are clicked to bring in a fresh count.
		backend.setInboxCount("U1001", 0);
		main.findViewById(R.id.nav_merchant_btn).performClick();
		assertTrue(AppRun.waitFor(() -> badge.getVisibility() == View.GONE));

		// Counts above 99 are capped in the label, so 150 shows as "99+".
		backend.setInboxCount("U1001", 150);
		main.findViewById(R.id.nav_campaign_btn).performClick();
		assertTrue(AppRun.waitFor(() -> badge.getVisibility() == View.VISIBLE));
		assertEquals("99+", badge.getText().toString());

		// Tapping the badge hides it, stores an inboxCount of 0, and loads the inbox URL from the
		// config with DeviceID appended.
		tap(badge);
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(0, main.appSharedPrefs.getInt("inboxCount", -1));
		assertTrue(shadowOf((WebView) page(main).webView).getLastLoadedUrl().startsWith(IMarkerApplication.config.getButton_urls().getMenu_my_inbox() + "?DeviceID="));
	}
}
