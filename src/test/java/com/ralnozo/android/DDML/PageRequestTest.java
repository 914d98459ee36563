/*
 * Exercises the REQUEST:: links a content page can send: intents for the browser, dialer, mail and
 * video, alerts and the terms screen, full-screen pages that report their callback, push actions,
 * downloads and mail attachments, and the bottom share bar. setUp launches MainActivity against a
 * fresh Backend, drops the intents started during launch, and fakes the first page load, so the
 * client sees a page that has finished. Each request goes through the content WebView client's
 * shouldOverrideUrlLoading, which must return true, and AppRun.settle runs what it posts. tearDown
 * clears the static Facebook session, CustomWebView.currentFile and the Weibo token, which would
 * otherwise carry into the next test.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PageRequestTest {
	Backend backend;
	MainActivity main;
	String detail, image;
	File downloads;

	@Before
	public void setUp() throws Exception {
		backend = AppRun.startBackend();
		main = AppRun.launchMain();
		// Launching may start activities of its own; clearing them leaves started() with only the
		// intents that the test's requests cause.
		shadowOf(main).clearNextStartedActivities();
		detail = backend.baseUrl() + "webapp/en-US/Merchant/Details/2001";
		image = backend.baseUrl() + "webapp/img/share/2001.jpg";
		shown();
		downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The download code writes into this folder, so it has to exist before any download
		// request.
		downloads.mkdirs(); // as on a device
	}

	@After
	public void tearDown() {
		backend.stop();
		Session.setActiveSession(null);
		CustomWebView.currentFile = null;
		// weibo() returns the same instance for these IDs every time, so its token would persist
		// without this.
		weibo().accessToken = null;
	}

	/** The Weibo service's sign-in state, which keeps the token of a past sign-in. */
	private Weibo weibo() {
		return Weibo.getInstance(main.getString(R.string.wb_app_id), main.getString(R.string.wb_redirect_url));
	}

	private CustomFragment content() {
		return (CustomFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private WebViewClient client() {
		return shadowOf((WebView) content().webView).getWebViewClient();
	}

	/** The web engine loads the content page: started, then finished. */
	private void shown() {
		CustomWebView web = content().webView;
		String url = shadowOf((WebView) web).getLastLoadedUrl();
		// The last loaded URL is reported back as started and then finished, without a favicon, as
		// the engine would report it.
		client().onPageStarted(web, url, null);
		client().onPageFinished(web, url);
		AppRun.settle();
	}

	/** The page navigates to url, as the web engine would. */
	private void navigate(String url) {
		// The assertion fails the test if the client would let the WebView load the URL itself.
		assertTrue(client().shouldOverrideUrlLoading(content().webView, url));
		AppRun.settle();
	}

	private Intent started() {
		// Takes one started intent off the queue, or null when none is left.
		return shadowOf(main).getNextStartedActivity();
	}

	private Intent started(String action, String data) {
		Intent intent = started();
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
		return intent;
	}

	private IntentForResult startedForResult() {
		// Some requests start their activity from background work, hence the wait. Clearing
		// afterwards means the next call sees only newer intents.
		AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).clearNextStartedActivities();
		return request;
	}

	@Test
	public void pageRequestsStartTheirIntents() {
		navigate("REQUEST::OPEN_IN_BLANK?target=www.example.org");
		started(Intent.ACTION_VIEW, "http://www.example.org");

		navigate("REQUEST::TEL?target=21234567");
		started(Intent.ACTION_DIAL, "tel:21234567");
		// With no phone radio, TEL starts nothing and shows the no_phone toast instead.
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		navigate("REQUEST::TEL?target=21234567");
		assertNull(started());
		assertEquals(main.getString(R.string.no_phone), ShadowToast.getTextOfLatestToast());

		navigate("REQUEST::MAILTO?target=shop@example.org");
		// Mail uses SENDTO with a bare mailto: URI, and the address travels in EXTRA_EMAIL.
		Intent mail = started(Intent.ACTION_SENDTO, "mailto:");
		assertArrayEquals(new String[] {"shop@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		navigate("REQUEST::PLAY_VIDEO?target=http://videos.example.org/ad.mp4");
		// The video view intent carries the mp4 MIME type.
		assertEquals("video/mp4", started(Intent.ACTION_VIEW, "http://videos.example.org/ad.mp4").getType());
	}

	@Test
	public void pageRequestsShowAlertsAndScreens() throws Exception {
		navigate("REQUEST::ALERT?message=Welcome back");
		assertEquals("Welcome back", AppRun.alertMessage());

		navigate("REQUEST::STATISTIC?page=home");
		// STATISTIC starts no activity.
		assertNull(started());

		navigate("REQUEST::TERMS");
		Activity terms = AppRun.follow();
		assertTrue(terms instanceof TNCActivity);
		// When opened from a page, the terms screen labels its agree button Back, and the button
		// just closes the screen.
		Button button = (Button) terms.findViewById(R.id.tnc_agree_button);
		assertEquals(terms.getString(R.string.back), button.getText().toString());
		button.performClick();
		assertTrue(terms.isFinishing());
	}

	@Test
	public void fullScreenPageReturnsTheCallbackItReachesToTheCallingPage() throws Exception {
		String target = backend.baseUrl() + "membership/Registration.aspx";
		String ok = backend.baseUrl() + "webapp/Done", fail = backend.baseUrl() + "webapp/Failed";
		// The target and both callbacks are passed unencoded inside the request.
		navigate("REQUEST::FULLSCREENWEBVIEW?target=" + target + "&callbackSuccess=" + ok + "&callbackFail=" + fail);
		IntentForResult request = startedForResult();
		// The browser is started for a result with FULLSCREEN_WEB, so MainActivity can handle the
		// callback it reports.
		assertEquals(BrowserActivity.FULLSCREEN_WEB, request.requestCode);

		// The requested BrowserActivity is started with that intent, as Android would start it.
		BrowserActivity browser = AppRun.start(BrowserActivity.class, request.intent);
		WebView web = (WebView) browser.findViewById(R.id.browser_web_view);
		// The browser appends both callbacks URL-encoded to the target, followed by DeviceID.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(target + "?callbackSuccess="
				+ URLEncoder.encode(ok, "UTF-8") + "&callbackFail=" + URLEncoder.encode(fail, "UTF-8") + "&DeviceID="));
		assertFalse(browser.isFinishing());
		// Navigating to the success callback finishes the browser.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ok);
		assertTrue(browser.isFinishing());
		// The calling page loads the callback the browser reached.
		shadowOf(main).receiveResult(request.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// The calling page loads the success callback with DeviceID appended.
		assertTrue(shadowOf((WebView) content().webView).getLastLoadedUrl().startsWith(ok + "?DeviceID="));
	}

	@Test
	public void pushRequestsActAsTheirActionSays() {
		// An alert push shows its target as the message.
		navigate("REQUEST::PUSH?action=alert&target=Sale today");
		assertEquals("Sale today", AppRun.alertMessage());

		// A url push loads the target into the content page with DeviceID appended.
		navigate("REQUEST::PUSH?action=url&target=" + detail);
		assertTrue(shadowOf((WebView) content().webView).getLastLoadedUrl().startsWith(detail + "?DeviceID="));

		// A pop_url push starts BrowserActivity for a result with request code 2000, and the
		// target travels as an extra.
		navigate("REQUEST::PUSH?action=pop_url&target=" + detail);
		IntentForResult pop = startedForResult();
		assertEquals(BrowserActivity.class.getName(), pop.intent.getComponent().getClassName());
		assertEquals(2000, pop.requestCode);
		assertEquals(detail, pop.intent.getStringExtra("target"));

		// A scan push sends the value to the backend, recorded in backend.scans, and shows the
		// message that comes back.
		navigate("REQUEST::PUSH?action=scan&target=DDML-QR-ALERT-1");
		assertEquals("DDML-QR-ALERT-1", backend.scans.get(0).get("Value"));
		assertEquals("This campaign has ended.", AppRun.alertMessage());
	}

	@Test
	public void pushScanOfPlainTextShowsTheText() {
		// A scanned value that is plain text is shown as it is.
		navigate("REQUEST::PUSH?action=scan&target=Hello from a poster");
		assertEquals("Hello from a poster", AppRun.alertMessage());
	}

	@Test
	public void httpAuthIsNotAnsweredForALookAlikeHost() {
		// A one-element array lets the anonymous handler record whether the client supplied
		// credentials.
		boolean[] proceeded = { false };
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				proceeded[0] = true;
			}
		};
		// The host only begins with an address-like name and ends in another domain, so the client
		// must not proceed.
		client().onReceivedHttpAuthRequest(content().webView, handler, "192.168.1.169.example.org", "DDML");
		assertFalse(proceeded[0]);
	}

	@Test
	public void aRepeatFromTheSamePageFolderIsNotActedOn() {
		String folder = backend.baseUrl() + "webapp/en-US/Merchant/Details/";
		// Two requests from the same folder arrive before the page finishes, and only the first is
		// acted on.
		navigate(folder + "REQUEST::ALERT?message=First");
		navigate(folder + "REQUEST::ALERT?message=Second");
		assertEquals("First", AppRun.alertMessage());

		// A finished page load resets that, so a later request from the folder acts again.
		client().onPageFinished(content().webView, detail);
		navigate(folder + "REQUEST::ALERT?message=Third");
		assertEquals("Third", AppRun.alertMessage());
	}

	@Test
	public void aSecureTargetOpensAsItIs() {
		navigate("REQUEST::OPEN_IN_BLANK?target=https://www.example.org");
		started(Intent.ACTION_VIEW, "https://www.example.org");
	}

	@Test
	public void anEncodedAmpersandStaysInItsValue() {
		// Values are URL-decoded only after the query is split on &, so %26 stays inside the
		// message.
		navigate("REQUEST::ALERT?message=Salt%20%26%20Pepper");
		assertEquals("Salt & Pepper", AppRun.alertMessage());
	}

	@Test
	public void anAttachmentThatCannotBeFetchedStartsNoMail() {
		// When the attachment cannot be fetched, the progress HUD hides and no send intent is
		// started.
		navigate("REQUEST::MAILTO_WITH_ATTACHMENT?attachment=http://127.0.0.1:1/menu.pdf&subject=Menu");
		assertTrue(AppRun.waitFor(() -> !content().mProgressHUD.isShowing()));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void aPhotoIsFetchedFromItsUrlAsGiven() throws Exception {
		String photo = backend.baseUrl() + "webapp/img/photo/chef's-special.jpg";
		File saved = new File(downloads, "chef's-special.jpg");
		// The file is saved under the last segment of the URL, with its apostrophe kept, and must
		// match what the backend serves byte for byte.
		navigate("REQUEST::DOWNLOAD_PHOTO?target=" + photo);
		byte[] expected = served(photo);
		// The length is polled until the background download has written the whole file.
		assertTrue(AppRun.waitFor(() -> saved.length() == expected.length));
		assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
	}

	private byte[] served(String url) throws Exception {
		// Fetches the served bytes directly, to compare them with what the app saved.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadsSaveThePhotoAndMailTheAttachment() throws Exception {
		String photo = backend.baseUrl() + "webapp/img/photo/5001.jpg";
		File saved = new File(downloads, "5001.jpg");
		navigate("REQUEST::DOWNLOAD_PHOTO?target=" + photo);
		byte[] expected = served(photo);
		assertTrue(AppRun.waitFor(() -> saved.length() == expected.length));
		assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));

		String doc = backend.baseUrl() + "webapp/img/menu/5002.png";
		// The attachment is downloaded into Downloads under its file name, and the send intent is
		// started for a result with DOWNLOAD_DOCUMENT.
		navigate("REQUEST::MAILTO_WITH_ATTACHMENT?attachment=" + doc + "&email=Our menu&subject=Menu");
		IntentForResult send = startedForResult();
		assertEquals(MainActivity.DOWNLOAD_DOCUMENT, send.requestCode);
		assertEquals(Intent.ACTION_SEND, send.intent.getAction());
		assertEquals("Menu", send.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		File attached = new File(downloads, "5002.png");
		assertEquals(Uri.fromFile(attached), send.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(attached.exists());

		// A RESULT_OK return from the send activity makes the app delete the downloaded
		// attachment.
		shadowOf(main).receiveResult(send.intent, Activity.RESULT_OK, null);
		assertFalse(attached.exists());
	}

	private View detailPage() {
		// The detail page opens in a BrowserFragment and its load is faked, so the bottom bar
		// belongs to that page.
		main.openBrowserFragment(detail);
		AppRun.settle();
		shown();
		return content().getView();
	}

	/** The page's script sets its share info (on the JS bridge's thread). */
	private void share(String info) throws Exception {
		JSInterface js = (JSInterface) shadowOf((WebView) content().webView).getJavascriptInterface("AndroidFunction");
		// The JS bridge is called off the main thread. The thread is joined and then settled, so
		// what it posts to the UI thread has run. info is appended to the fixed node fields, so it
		// starts with &.
		Thread bridge = new Thread(() -> js.SetShareInfo("NodeID=2001&NodeType=Merchant&isShareEnabled=true" + info));
		bridge.start();
		bridge.join();
		AppRun.settle();
	}

	private View sharePage() throws Exception {
		View page = detailPage();
		// Sets text, title, URL and image, the full set of fields the share buttons use.
		share("&ShareText=Fresh beans&ShareTitle=Coffee Corner&ShareURL=" + detail + "&ShareImage=" + image);
		return page;
	}

	@Test
	public void shareInfoSetsUpTheBottomBar() throws Exception {
		// The home page has no bottom bar. The detail page shows it, with share disabled and like
		// not clickable until share info arrives.
		assertEquals(View.GONE, content().getView().findViewById(R.id.bottom_menu_buttons).getVisibility());
		View page = detailPage();
		assertEquals(View.VISIBLE, page.findViewById(R.id.bottom_menu_buttons).getVisibility());
		assertFalse(page.findViewById(R.id.scan_share_button).isEnabled());
		assertFalse(page.findViewById(R.id.scan_like_button).isClickable());

		share("&ShareText=Fresh beans");
		assertTrue(page.findViewById(R.id.scan_share_button).isEnabled());
		assertTrue(page.findViewById(R.id.scan_like_button).isClickable());

		// SETNODEINFO without ShareText disables share but leaves like clickable.
		navigate("REQUEST::SETNODEINFO?NodeID=2002&NodeType=Merchant&isShareEnabled=true");
		assertFalse(page.findViewById(R.id.scan_share_button).isEnabled());
		assertTrue(page.findViewById(R.id.scan_like_button).isClickable());
	}

	@Test
	public void shareByEmailOrOthersAttachesTheImageAndLogsTheShare() throws Exception {
		View page = sharePage();
		// Email share downloads the image and attaches it. A RESULT_OK return makes the app log
		// the share with Target Email and the node ID.
		page.findViewById(R.id.scan_share_button).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.bottom_share_menu).getVisibility());
		page.findViewById(R.id.share_email_button).performClick();
		IntentForResult email = startedForResult();
		assertEquals(Intent.ACTION_SEND, email.intent.getAction());
		assertEquals("message/rfc822", email.intent.getType());
		assertEquals("Coffee Corner", email.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body.contains(detail) && body.contains("Fresh beans"));
		Uri attached = email.intent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(served(image), Files.readAllBytes(new File(attached.getPath()).toPath()));
		shadowOf(main).receiveResult(email.intent, Activity.RESULT_OK, null);
		assertTrue(AppRun.waitFor(() -> backend.shares.size() == 1));
		assertEquals("Email", backend.shares.get(0).get("Target"));
		assertEquals("2001", backend.shares.get(0).get("NodeID"));

		// Sharing to other apps sends plain text and is logged with Target Others.
		page.findViewById(R.id.share_others_button).performClick();
		IntentForResult others = startedForResult();
		assertEquals("text/plain", others.intent.getType());
		shadowOf(main).receiveResult(others.intent, Activity.RESULT_OK, null);
		assertTrue(AppRun.waitFor(() -> backend.shares.size() == 2));
		assertEquals("Others", backend.shares.get(1).get("Target"));
	}

	@Test
	public void facebookOpensItsLoginTwitterIsRefusedWeiboIsUnavailable() throws Exception {
		View page = sharePage();
		// Facebook starts its login activity with the SDK's default request code and leaves the
		// session opening.
		page.findViewById(R.id.share_facebook_button).performClick();
		IntentForResult login = startedForResult();
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, login.requestCode);
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());

		// For Twitter the app posts to the backend's request_token path, receives a 401, and shows
		// it in a toast.
		int toasts = ShadowToast.shownToastCount();
		page.findViewById(R.id.share_twitter_button).performClick();
		assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() > toasts));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("401"));
		assertTrue(backend.requests.contains("POST /twitter/oauth/request_token"));

		// Weibo turns off cookie acceptance when it starts and turns it back on once its work has
		// settled, and it logs no share.
		page.findViewById(R.id.share_weibo_button).performClick();
		assertFalse(CookieManager.getInstance().acceptCookie());
		AppRun.settle();
		assertTrue(CookieManager.getInstance().acceptCookie());
		assertTrue(backend.shares.isEmpty());
	}

	@Test
	public void shareInfoKeepsAnEncodedEqualsSignInItsValue() throws Exception {
		View page = detailPage();
		String link = detail + "?ref=menu";
		// The share URL arrives encoded, so its ? and = survive parsing, and the shared text
		// contains the decoded link.
		share("&ShareText=Fresh beans&ShareURL=" + URLEncoder.encode(link, "UTF-8"));
		page.findViewById(R.id.scan_share_button).performClick();
		page.findViewById(R.id.share_others_button).performClick();
		assertTrue(startedForResult().intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));
	}

	@Test
	public void weiboPostsWithACurrentTokenEvenWithoutItsImageButNotWithAnExpiredOne() throws Exception {
		View page = detailPage();
		share("&ShareText=Fresh beans&ShareImage=" + backend.baseUrl() + "gone/2001.jpg");
		// An expiry of -60 gives an expired token and 3600 a current one.
		weibo().accessToken = new Oauth2AccessToken("old", "-60");
		page.findViewById(R.id.share_weibo_button).performClick();
		assertNull(content().mProgressHUD); // its session is ended for a new sign-in, not posted with

		weibo().accessToken = new Oauth2AccessToken("current", "3600");
		// With a current token the post is tried even though the image URL no longer serves
		// anything. The unavailable answer appears as a toast, and the HUD is cleared afterwards.
		page.findViewById(R.id.share_weibo_button).performClick();
		assertTrue(AppRun.waitFor(() -> Weibo.SERVICE_UNAVAILABLE.equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(AppRun.waitFor(() -> content().mProgressHUD == null));
	}
}
