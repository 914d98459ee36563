/*
 * Drives MainActivity, reached through the launcher against the local Backend, through its tabs,
 * side menu, login, language switch, back handling, tutorials, bottom bar and error page.
 * Robolectric's web view loads no real pages, so tests push history and call the web view client's
 * callbacks themselves, then run the looper with idle. Static state in IMWebViewClient,
 * IMarkerApplication, MainActivity and LoadingActivity outlives each test, so reset clears it
 * before and after every test. Each test must call main first, which sets m, urls, q and web for
 * the helpers.
 */
package com.ralnozo.android.DDML;

import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralnozo.android.DDML.menuFragment.*;
import com.ralnozo.android.DDML.object.IMarkerConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import backend.Backend;
import opensource.DeviceUniqueID;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Backend backend;
	MainActivity m;
	/**
	 * Page URLs from the config the launcher loaded.
	 */
	IMarkerConfig.Buttons urls;
	/**
	 * q is the logged-out query suffix for en-US; web is the base of the en-US web app pages on
	 * the backend.
	 */
	String q, web;

	@Before
	public void setUp() throws Exception {
		backend = AppRun.startBackend();
		// Reset before each test too, in case an earlier test class left statics behind.
		reset();
	}

	@After
	public void tearDown() throws Exception {
		// Called on the class, so it clears loading state held outside this test's activity before
		// the backend stops.
		IMWebViewClient.hideLoading();
		backend.stop();
		reset();
	}

	static void reset() throws Exception {
		// The field is private, so reflection is needed to clear it.
		Field folder = IMWebViewClient.class.getDeclaredField("currentUrlFolder");
		folder.setAccessible(true);
		folder.set(null, null);
		IMarkerApplication.config = null;
		MainActivity.loginCallback = null;
		LoadingActivity.showNewFeature = false;
		LoadingActivity.newFeatureUrl = null;
	}

	/** MainActivity from the launcher; tutorials already seen unless firstRun. */
	void main(boolean firstRun) throws Exception {
		// Marking both tutorials as seen keeps their popups from covering the screen in the other
		// tests.
		if (!firstRun)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean("hasShownMainTutorial", true).putBoolean("hasShownMenuTutorial", true).commit();
		m = AppRun.launchMain();
		// Keeps the launcher's new-feature flag only on a first run: false & anything is false,
		// while true & x stays x.
		LoadingActivity.showNewFeature &= firstRun;
		urls = IMarkerApplication.config.getButton_urls();
		q = query("en-US");
		web = backend.baseUrl() + "webapp/en-US/";
	}

	String query(String lcid) {
		// Gives, for example, ?DeviceID=<id>&LCID=en-US&isLogined=false, the logged-out suffix
		// expected on pages.
		return "?DeviceID=" + DeviceUniqueID.getDeviceUniqueID(m) + "&LCID=" + lcid + "&isLogined=false";
	}

	static void idle(long ms) {
		// Tasks are settled before and after the clock moves, so requests started by delayed
		// callbacks also finish.
		AppRun.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AppRun.settle();
	}

	void click(int id) {
		m.findViewById(id).performClick();
		// 300 ms of looper time lets delayed UI posts from the click run.
		idle(300);
	}

	void back() {
		m.onBackPressed();
		idle(300);
	}

	void press(int button) {
		// Assumes an alert has been shown; with none, latestAlert returns null and this throws.
		AppRun.latestAlert().getButton(button).performClick();
		idle(0);
	}

	CustomFragment content() {
		// Throws ClassCastException if the content pane holds a fragment not derived from
		// CustomFragment.
		return (CustomFragment) m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static String url(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The page of the web view on screen in the content pane. */
	String url() {
		// Uses the first WebView found in the fragment's view tree.
		return url(find(content().getView(), WebView.class));
	}

	/** Checks the content pane's fragment and its page, if given (url, then the query pattern). */
	void page(Class<?> fragment, String url, String query) {
		assertTrue(fragment.isInstance(content()));
		// The url is matched literally and the query as a regex, so Pattern.quote(q) demands the
		// exact logged-out suffix, while the logged-in pattern allows any id and token.
		if (url != null)
			assertTrue(url(), url().matches(Pattern.quote(url) + query));
	}

	static WebViewClient client(WebView web) {
		return shadowOf(web).getWebViewClient();
	}

	/** The engine's part of a page navigating: history, then the client's page start. */
	static void navigate(WebView web, String url) {
		// History comes first, as an engine records the page before reporting its start.
		shadowOf(web).pushEntryToHistory(url);
		client(web).onPageStarted(web, url, null);
		idle(0);
	}

	View row(int pos, boolean click) {
		ListView lv = m.mainMenuListFragment.getListView();
		// getView builds a fresh row rather than using one on screen; its position also serves as
		// the click's id.
		View row = lv.getAdapter().getView(pos, null, lv);
		if (click) {
			lv.performItemClick(row, pos, pos);
			idle(300);
		}
		return row;
	}

	int background(int pos) {
		// The resource id the row's background was created from, comparable with R.drawable
		// values.
		return shadowOf(row(pos, false).findViewById(R.id.menu_cell_layout).getBackground()).getCreatedFromResId();
	}

	static List<View> popups() {
		List<View> popups = new ArrayList<>();
		// PopupWindow contents are added to the window manager as views whose class names contain
		// Popup.
		for (View v : ((ShadowWindowManagerImpl) shadowOf(RuntimeEnvironment.getApplication()
				.getSystemService(WindowManager.class))).getViews())
			if (v.getClass().getName().contains("Popup"))
				popups.add(v);
		return popups;
	}

	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		T found = null;
		// AdapterView children are skipped, so list rows are never searched; the first match
		// outside lists is returned, or null when there is none.
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; found == null && i < ((ViewGroup) v).getChildCount(); i++)
				found = find(((ViewGroup) v).getChildAt(i), cls);
		return found;
	}

	@Test
	public void homeAndTabsLoadTheirConfigPages() throws Exception {
		main(false);
		// The first entry is the start page, checked without a click; the last goes back to home
		// from campaigns.
		int[] tabs = { R.id.nav_home_btn, R.id.nav_merchant_btn, R.id.nav_campaign_btn, R.id.nav_home_btn };
		Object[][] pages = { { HomeFragment.class, urls.getMenu_home() }, { MerchantFragment.class, urls.getTop_merchant_list() },
				{ CampaignFragment.class, urls.getTop_campaign_list() }, { HomeFragment.class, urls.getMenu_home() } };
		for (int t = 0; t < tabs.length; t++) {
			if (t > 0)
				click(tabs[t]);
			page((Class<?>) pages[t][0], (String) pages[t][1], Pattern.quote(q));
			for (int id : new int[] { R.id.nav_home_btn, R.id.nav_merchant_btn, R.id.nav_campaign_btn }) {
				View b = m.findViewById(id);
				// Exactly the current tab is selected and disabled; the others are unselected and
				// enabled.
				assertTrue(b.isSelected() == (id == tabs[t]) && b.isEnabled() == (id != tabs[t]));
			}
		}
	}

	@Test
	public void sideMenuTogglesAndItsRowsOpenTheirScreens() throws Exception {
		main(false);
		// The menu's parent view is what the sliding menu shows and hides.
		View behind = (View) m.getSlidingMenu().getMenu().getParent();
		click(R.id.nav_menu_btn);
		assertTrue(m.isMenuShowing() && behind.getVisibility() == VISIBLE);
		click(R.id.nav_menu_btn);
		assertFalse(m.isMenuShowing() || behind.getVisibility() == VISIBLE);

		String out = Pattern.quote(q);
		// Logged out, the rows are 0 home, 1 login, 2 history, 4 data protection, 5 terms and 6
		// info.
		row(0, true);
		page(HomeFragment.class, urls.getMenu_home(), out);
		row(4, true);
		page(DataProtectionFragment.class, urls.getMenu_data_protection(), out);
		row(2, true);
		page(BrowserFragment.class, urls.getMenu_scanning_history(), out);
		// The selected history row uses the bottom highlight, and data protection, no longer
		// selected, lacks the top one.
		assertEquals(R.drawable.menu_bg_btm_on, background(2));
		assertNotEquals(R.drawable.menu_bg_top_on, background(4));

		row(5, true);
		TNCActivity tnc = (TNCActivity) AppRun.follow();
		Button close = (Button) tnc.findViewById(R.id.tnc_agree_button);
		// Opened from the menu, the terms screen's agree button reads back and only closes the
		// screen.
		assertEquals(tnc.getString(R.string.back), close.getText().toString());
		close.performClick();
		assertTrue(tnc.isFinishing());

		row(6, true);
		page(InfoFragment.class, null, null);
		click(R.id.call_button);
		Intent call = shadowOf(m).getNextStartedActivity();
		// Compared as one string, so a failure shows action and data together.
		assertEquals(Intent.ACTION_CALL + " tel:+15550100", call.getAction() + " " + call.getData());
		click(R.id.email_button);
		Intent mail = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " mailto", mail.getAction() + " " + mail.getData().getScheme());
		// With no phone radio, the call button starts nothing and shows the no_phone toast.
		shadowOf(m.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		click(R.id.call_button);
		assertNull(shadowOf(m).getNextStartedActivity());
		assertEquals(m.getString(R.string.no_phone), ShadowToast.getTextOfLatestToast());

		row(1, true);
		// Tapping login sets MainActivity.loginCallback to an empty string.
		assertEquals("", MainActivity.loginCallback);
		ShadowActivity.IntentForResult forResult = shadowOf(m).getNextStartedActivityForResult();
		// Only the low 16 bits are the request code; when a support fragment starts the activity
		// the upper bits carry its index, so 0x10065 & 0xffff gives 101.
		assertEquals(101, forResult.requestCode & 0xffff);
		LoginActivity login = (LoginActivity) AppRun.follow();
		((EditText) login.findViewById(R.id.login_username)).setText("alice");
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.login_button).performClick();
		AppRun.settle();
		// The login result is handed back by hand, as Android would on return.
		shadowOf(m).receiveResult(forResult.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		idle(300);

		// After login the query carries UserID U1001 from the backend, some eToken and
		// isLogined=true.
		String in = "\\?DeviceID=.*&UserID=U1001&eToken=.+&isLogined=true";
		// Logged in, the rows shift: 1 profile, 2 favorites, 3 inbox, 4 history, 6 data
		// protection, 7 terms and 8 info.
		Object[][] rows = { { 1, MyProfileFragment.class, urls.getMenu_my_profile() },
				{ 2, BrowserFragment.class, urls.getMenu_my_favorite() }, { 3, BrowserFragment.class, urls.getMenu_my_inbox() },
				{ 4, BrowserFragment.class, urls.getMenu_scanning_history() },
				{ 6, DataProtectionFragment.class, urls.getMenu_data_protection() }, { 8, InfoFragment.class, null },
				{ 0, HomeFragment.class, urls.getMenu_home() } };
		for (Object[] r : rows) {
			row((Integer) r[0], true);
			page((Class<?>) r[1], (String) r[2], in);
		}
		assertEquals(R.drawable.menu_bg_top_on, background(0));
		row(7, true);
		// The terms screen is only checked as started, not followed.
		assertEquals(TNCActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	/** Another activity covers MainActivity: stopped, its result handed back, started again. */
	void away(Runnable result) {
		// Order matches Android: the result arrives after stop and before restart, so the
		// highlight checks below see the state left by restart, start and resume.
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		i.callActivityOnPause(m);
		i.callActivityOnStop(m);
		result.run();
		i.callActivityOnRestart(m);
		i.callActivityOnStart(m);
		i.callActivityOnResume(m);
		idle(300);
	}

	@Test
	public void menuHighlightComesBackAfterLoginAndTerms() throws Exception {
		main(false);
		// History is selected while logged out, at row 2.
		row(2, true);
		row(1, true);
		ShadowActivity.IntentForResult forResult = shadowOf(m).getNextStartedActivityForResult();
		LoginActivity login = (LoginActivity) AppRun.follow();
		((EditText) login.findViewById(R.id.login_username)).setText("alice");
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.login_button).performClick();
		AppRun.settle();
		away(() -> shadowOf(m).receiveResult(forResult.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent()));
		assertEquals(R.drawable.menu_bg_btm_on, background(4)); // history, two rows lower once logged in

		row(6, true);
		row(7, true);
		away(() -> {});
		// Terms opens another screen, yet coming back keeps data protection at row 6 highlighted.
		assertEquals(R.drawable.menu_bg_top_on, background(6));
	}

	@Test
	public void settingsSwitchesTheLanguageAndRestartsMain() throws Exception {
		main(false);
		// English is the language selected on a normal launch.
		int selected = R.id.en_lang_button;
		// Each row holds the button, the value stored under language and the LCID in page paths;
		// traditional Chinese, for example, stores zh-rTW but its pages use zh-HK.
		Object[][] langs = { { R.id.sc_lang_button, "zh-rCN", "zh-CN" }, { R.id.tc_lang_button, "zh-rTW", "zh-HK" },
				{ R.id.en_lang_button, "EN", "en-US" } };
		for (Object[] l : langs) {
			// The first Button outside the menu list is the settings button.
			find(m.mainMenuListFragment.getView(), Button.class).performClick();
			idle(300);
			assertTrue(content() instanceof SettingFragment);
			assertTrue(m.findViewById(selected).isSelected());
			click((Integer) l[0]);
			// Switching languages finishes this MainActivity and starts a new one, which is
			// followed next.
			assertTrue(m.isFinishing());
			assertEquals(l[1], m.getSharedPreferences("IMarker", 0).getString("language", null));
			m = (MainActivity) AppRun.follow();
			assertTrue(url(), url().endsWith("/" + l[2] + "/Home/Index" + query((String) l[2])));
			// The next round expects the button just pressed to show as selected; the last round
			// returns to English.
			selected = (Integer) l[0];
		}
	}

	@Test
	public void backClosesShareMenuThenHistoryThenPopsThenAsksToExit() throws Exception {
		main(false);
		CustomFragment home = content();
		WebView view = home.webView;
		// Two navigations give the web view one page to go back to.
		navigate(view, url(view));
		navigate(view, web + "Merchant/Details/2001");
		// The page sends node info through a URL the client intercepts; isShareEnabled=true turns
		// on the share button.
		client(view).shouldOverrideUrlLoading(view, web + "?REQUEST::SETNODEINFO?NodeID=2001&NodeType=Merchant&isShareEnabled=true&ShareText=Hi");
		idle(0);
		assertTrue(m.findViewById(R.id.scan_share_button).isEnabled());
		click(R.id.scan_share_button);
		View share = m.findViewById(R.id.bottom_share_menu);
		assertEquals(VISIBLE, share.getVisibility());
		back();
		// The first back only closes the share menu; goBack is not called.
		assertEquals(GONE + " 0", share.getVisibility() + " " + shadowOf(view).getGoBackInvocations());
		back();
		// The second back goes back in web history.
		assertEquals(1, shadowOf(view).getGoBackInvocations());

		// Both browser screens open with true, and each back below returns one screen.
		m.openBrowserFragment(web + "Merchant/Details/2002", true);
		idle(300);
		CustomFragment browser = content();
		m.openBrowserFragment(web + "Campaign/Details/3001", true);
		idle(300);
		back();
		assertEquals(browser, content());
		// The uncovered page reloads with back=1 first, so q's leading ? becomes &, giving
		// 2002?back=1&DeviceID=... and so on.
		assertEquals(web + "Merchant/Details/2002?back=1" + q.replace('?', '&'), url());
		back();
		assertEquals(home, content());
		assertEquals(urls.getMenu_home() + q, url());

		// At home with no history left, back asks whether to exit.
		back();
		assertEquals(m.getString(R.string.exit_msg), AppRun.alertMessage());
		// Negative dismisses the alert and keeps the app; positive finishes it and kills the
		// process.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(m.isFinishing());
		back();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(m.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void firstRunShowsTutorialHelpAndNewFeatureOnce() throws Exception {
		main(true);
		// The tutorial and help popups appear only after a delay, so there are none yet.
		assertEquals(0, popups().size());
		idle(1000);
		// One of the two holds the help web view; either order is accepted.
		assertEquals(2, popups().size());
		WebView help = find(popups().get(0), WebView.class);
		help = help != null ? help : find(popups().get(1), WebView.class);
		assertTrue(url(help).startsWith(IMarkerApplication.config.getHelp()));
		client(help).shouldOverrideUrlLoading(help, "http://close");
		idle(0);
		assertEquals(1, popups().size());
		Dialog feature = ShadowDialog.getLatestDialog();
		assertTrue(feature.isShowing());
		// The new-feature dialog shows the URL the launcher received.
		assertEquals(LoadingActivity.newFeatureUrl, url((WebView) feature.findViewById(R.id.dialog_webview)));

		// Three clicks leave the menu open, and the popup count stays at two.
		for (int i = 0; i < 3; i++)
			click(R.id.nav_menu_btn);
		assertEquals(2, popups().size());

		// A second MainActivity adds no popups after the same delay, because the tutorials show
		// only once.
		AppRun.start(MainActivity.class, new Intent(m, MainActivity.class));
		idle(1000);
		assertEquals(2, popups().size());

		WebView view = content().webView;
		// The HOWTOUSE request shows the tutorial again at once, adding two popups without idling.
		client(view).shouldOverrideUrlLoading(view, "REQUEST::HOWTOUSE");
		assertEquals(4, popups().size());
	}

	@Test
	public void bottomBarFollowsLayoutConfigAndFullScreen() throws Exception {
		main(false);
		WebView view = content().webView;
		View bar = m.findViewById(R.id.bottom_menu_buttons), floating = m.findViewById(R.id.main_button);
		// Adding a no-control path at run time hides the bar on matching pages; the path of
		// Campaign 9001 starts with this entry.
		IMarkerApplication.config.getWebview_layout().getNo_control().add("/Campaign/Details/9");
		// The start page and Campaign 9001 hide the bar; the merchant and article pages show it.
		Object[][] pages = { { url(view), GONE }, { web + "Merchant/Details/2001", VISIBLE },
				{ web + "Campaign/Details/9001", GONE }, { web + "Article/Details/4001", VISIBLE } };
		for (Object[] p : pages) {
			navigate(view, (String) p[0]);
			assertEquals(p[1], bar.getVisibility());
		}

		click(R.id.scan_full_screen_button);
		// Full screen hides the bar and the fake menu and shows a floating button.
		assertEquals(GONE + " " + GONE + " " + VISIBLE,
				bar.getVisibility() + " " + m.fakeMenu.getVisibility() + " " + floating.getVisibility());
		// A down and an up on the floating button make a tap, which restores the bar and hides the
		// button.
		floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(VISIBLE + " " + VISIBLE + " " + INVISIBLE,
				bar.getVisibility() + " " + m.fakeMenu.getVisibility() + " " + floating.getVisibility());

		click(R.id.scan_back_button);
		click(R.id.scan_refresh_button);
		// Each button calls the web view once: one goBack and one reload.
		assertEquals("1 1", shadowOf(view).getGoBackInvocations() + " " + shadowOf(view).getReloadInvocations());
	}

	@Test
	public void failedPageShowsErrorPageAndAlertWhoseRetryReloads() throws Exception {
		main(false);
		WebView view = content().webView;
		// A connection failure maps to server_error and a host lookup failure to no_internet; both
		// use the same title.
		int[][] errors = { { WebViewClient.ERROR_CONNECT, R.string.server_error },
				{ WebViewClient.ERROR_HOST_LOOKUP, R.string.no_internet } };
		for (int[] e : errors) {
			client(view).onReceivedError(view, e[0], "failed", web + "Merchant/Details/2001");
			idle(0);
			// The failed page is replaced by the bundled error page.
			assertEquals("file:///android_asset/error.html", url(view));
			assertEquals(m.getString(e[1]), AppRun.alertMessage());
			assertEquals(m.getString(R.string.server_error_title), shadowOf(AppRun.latestAlert()).getTitle().toString());
			press(AlertDialog.BUTTON_POSITIVE);
			// Retry reloads the failed URL with q appended.
			assertEquals(web + "Merchant/Details/2001" + q, url(view));
		}
	}
}
