/*
 * Checks the native tile screens that a page opens by navigating to
 * REQUEST::GO_TO_NATIVE?action=…. For each action it checks which fragment appears, whether it
 * uses the flip or the slide layout, the back-stack depth, and the parameters of each tile
 * request. setUp resets MainActivity's static fragment stack, stores a logged-in user whose
 * encrypted token expires a day later, and launches MainActivity. backend.tileRequests records
 * each request's parameters in the order sent, so tests index it by how many requests came before.
 * Tiles load in the background, so most checks go through AppRun.waitFor.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.aphidmobile.flip.FlipViewController;
import com.google.gson.Gson;
import com.ralnozo.android.DDML.menuFragment.ArticleFragment;
import com.ralnozo.android.DDML.menuFragment.BrowserFragment;
import com.ralnozo.android.DDML.menuFragment.CampaignFragment;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.menuFragment.HomeFragment;
import com.ralnozo.android.DDML.menuFragment.MerchantFragment;
import com.ralnozo.android.DDML.object.LoginUser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import opensource.DeviceUniqueID;

/** Native tile pages opened by a page's REQUEST::GO_TO_NATIVE (flip layout for most, slide for homelist). */
@RunWith(RobolectricTestRunner.class)
public class NativeTilesTest {
	Backend backend;
	MainActivity main;
	/**
	 * Tile requests must send this exact encrypted value as eToken.
	 */
	String eToken;

	@Before
	public void setUp() throws Exception {
		backend = AppRun.startBackend();
		// fragmentStack is a private static field and survives between tests, so it is set to null
		// through reflection to give each launch a fresh stack.
		Field stack = MainActivity.class.getDeclaredField("fragmentStack");
		stack.setAccessible(true);
		stack.set(null, null);
		Context app = RuntimeEnvironment.getApplication();
		String device = DeviceUniqueID.getDeviceUniqueID(app);
		LoginUser user = new LoginUser();
		user.setUserId("U1001");
		user.setToken(eToken = Backend.encryptToken(backend.issueToken("U1001", device), device));
		// The expiry is one day ahead in milliseconds, stored as a string, so the stored login is
		// not already expired.
		user.setExpiryDateTime("" + (System.currentTimeMillis() + 86400000L));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("loginUser", new Gson().toJson(user)).commit();
		main = AppRun.launchMain();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private CustomFragment current() {
		return (CustomFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The current page navigates to REQUEST::GO_TO_NATIVE?action=…, as the web engine would. */
	private void go(String action) {
		WebView web = current().webView;
		// The return value is ignored; callers check the effect by waiting for the fragment.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "REQUEST::GO_TO_NATIVE?action=" + action);
	}

	/** Waits until a fragment of this class shows its tiles. */
	private CustomFragment shown(Class<?> cls) {
		// The fragment is ready when it is of the given class and either its flip view has a
		// selected page or its slide pager has at least one child. The class name labels any
		// failure.
		assertTrue(cls.getSimpleName(), AppRun.waitFor(() -> cls.isInstance(current())
				&& (current().flipView != null && current().flipView.getSelectedView() != null
						|| current().slideView != null && current().slideView.getChildCount() > 0)));
		return current();
	}

	/** The menu's home row: back to the home web page. */
	private void home() {
		// Menu position 0 leads home. The wait requires a HomeFragment with a WebView, so the next
		// go() has a page to send through.
		main.mainMenuListFragment.getListView().performItemClick(null, 0, 0);
		assertTrue(AppRun.waitFor(() -> current() instanceof HomeFragment && current().webView != null));
	}

	private int backEntries() {
		return main.getSupportFragmentManager().getBackStackEntryCount();
	}

	private String loaded(CustomFragment f) {
		return shadowOf((WebView) f.webView).getLastLoadedUrl();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static List<String> titles(View page) {
		// Titles are read from the grid's cells in child order.
		ViewGroup grid = (ViewGroup) page.findViewById(R.id.six_pack_grid);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++)
			titles.add(text(grid.getChildAt(i), R.id.item_title));
		return titles;
	}

	/** The cell is laid out over this many rows and columns of its grid. */
	private static boolean spans(View cell, int rows, int columns) {
		GridLayout grid = (GridLayout) cell.getParent();
		// Cell sizes are whole-number divisions: in a 2-column grid 400 wide each column is 200,
		// so a cell spanning 2 columns must be 400 wide. The check is false before layout, while
		// the grid width is still 0.
		return grid.getWidth() > 0 && cell.getWidth() == columns * (grid.getWidth() / grid.getColumnCount())
				&& cell.getHeight() == rows * (grid.getHeight() / grid.getRowCount());
	}

	@Test
	public void eachActionOpensItsTilesWithItsRequest() throws Exception {
		// Actions that carry a node ID add one back entry. homelist uses the slide layout, and
		// with a typeName of Merchant it opens a MerchantFragment.
		Object[][] cases = { // action, fragment, flip (else slide), back entries, path, NodeID, typeName
				{ "homepage", HomeFragment.class, true, 0, "Home/Index2", "", "" },
				{ "homepage/20", HomeFragment.class, true, 1, "Home/Index2", "20", "" },
				{ "merchantlist", MerchantFragment.class, true, 0, "Merchant/List2", "", "" },
				{ "merchant/20", MerchantFragment.class, true, 1, "Merchant/List2", "20", "" },
				{ "campaignlist", CampaignFragment.class, true, 0, "Campaign/List2", "", "" },
				{ "campaign/30", CampaignFragment.class, true, 1, "Campaign/List2", "30", "" },
				{ "article/10", ArticleFragment.class, true, 0, "Article/List2", "10", "" },
				{ "homelist", HomeFragment.class, false, 0, "Home/List", "", "" },
				{ "homelist/20&typeName=Merchant", MerchantFragment.class, false, 1, "Home/List", "20", "Merchant" } };
		for (Object[] c : cases) {
			// Every case starts from the home page, so the back-stack counts are comparable.
			home();
			// This is the index of the first request that this case sends.
			int before = backend.tileRequests.size();
			go((String) c[0]);
			CustomFragment f = shown((Class<?>) c[1]);
			String action = (String) c[0];
			assertEquals(action, c[2], f.flipView != null);
			assertEquals(action, c[3], backEntries());
			Map<String, String> sent = backend.tileRequests.get(before);
			assertEquals(action, "en-US/" + c[4], sent.get("Path"));
			assertEquals(action, "1", sent.get("CurrentPage"));
			// A missing NodeID compares equal to "". typeName has no default, so it must be
			// present, and empty when the action gives none.
			assertEquals(action, c[5], sent.getOrDefault("NodeID", ""));
			assertEquals(action, c[6], sent.get("typeName"));
			// Every tile request carries the login flag, the user ID and the stored encrypted
			// token.
			assertEquals(action, Arrays.asList("true", "U1001", eToken),
					Arrays.asList(sent.get("isLogined"), sent.get("UserID"), sent.get("eToken")));
		}
	}

	@Test
	public void tilesShowTitlesAndSpansAndLoadTheNextBatch() throws Exception {
		// Flip: node 10's three 2x2 pages, two a batch.
		go("homepage/10");
		CustomFragment f = shown(HomeFragment.class);
		FlipViewController flip = f.flipView;
		// Each page is a 2 by 2 grid.
		GridLayout grid = (GridLayout) flip.getSelectedView().findViewById(R.id.six_pack_grid);
		assertEquals(Arrays.asList(2, 2), Arrays.asList(grid.getColumnCount(), grid.getRowCount()));
		assertEquals(Arrays.asList("Merchants", "Campaigns", "Coffee Corner"), titles(grid));
		// The first cell spans 2 rows and 1 column, and the second spans 1 by 1. Sizes only exist
		// after layout, hence the wait.
		assertTrue(AppRun.waitFor(() -> spans(grid.getChildAt(0), 2, 1) && spans(grid.getChildAt(1), 1, 1)));
		assertEquals("Page 1 of 3", text(f.getView(), R.id.page_text));
		// Only one request has been sent so far, because the first batch holds pages 1 and 2.
		assertEquals(1, backend.tileRequests.size());

		// Moving to page 2 fetches the next batch: the second request asks for CurrentPage 2 with
		// the same NodeID, which brings the page count to 3.
		flip.flipToNext();
		assertTrue(AppRun.waitFor(() -> flip.getPageCount() == 3));
		Map<String, String> next = backend.tileRequests.get(1);
		assertEquals(Arrays.asList("2", "10"), Arrays.asList(next.get("CurrentPage"), next.get("NodeID")));
		assertEquals(Arrays.asList("Summer Sale", "City Guide", "Book Nook"), titles(flip.getSelectedView()));
		assertTrue(AppRun.waitFor(() -> spans(((ViewGroup) flip.getSelectedView().findViewById(R.id.six_pack_grid)).getChildAt(0), 1, 2)));
		// Page 3 came with that batch, so no third request is sent.
		flip.flipToNext();
		assertEquals(Arrays.asList("Night Market", "Winter Deals"), titles(flip.getSelectedView()));
		assertEquals("Page 3 of 3", text(f.getView(), R.id.page_text));
		assertEquals(2, backend.tileRequests.size());

		// Slide: the same pages from Home/List; the page built beside the shown one asks for more.
		home();
		// The two flip requests occupy indexes 0 and 1, so homelist's first request is index 2.
		go("homelist");
		f = shown(HomeFragment.class);
		ViewPager pager = f.slideView;
		assertEquals("Page 1 of 3", text(f.getView(), R.id.page_text));
		// Showing item 1 builds item 2 beside it, and that sends request index 3 for CurrentPage
		// 3.
		pager.setCurrentItem(1);
		assertTrue(AppRun.waitFor(() -> pager.getAdapter().getCount() == 3));
		assertEquals("3", backend.tileRequests.get(3).get("CurrentPage"));
		pager.setCurrentItem(2);
		// The pager keeps only the pages near the current one as children, so the last page's
		// titles are searched for among them.
		assertTrue(AppRun.waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (titles(pager.getChildAt(i)).equals(Arrays.asList("Night Market", "Winter Deals")))
					return true;
			return false;
		}));
		assertEquals("Page 3 of 3", text(f.getView(), R.id.page_text));
		assertEquals(4, backend.tileRequests.size());
	}

	@Test
	public void tappingATileOpensItsPageWithBackThatFlipsOnOrGoesNative() throws Exception {
		go("homepage");
		CustomFragment tiles = shown(HomeFragment.class);
		ViewGroup grid = (ViewGroup) tiles.flipView.getSelectedView().findViewById(R.id.six_pack_grid);
		grid.getChildAt(2).performClick(); // Coffee Corner: _WEBAPP_/<LCID>/Merchant/Details/2001
		// A tile opens a BrowserFragment pushed onto the back stack, and its URL starts with
		// back=1.
		assertTrue(AppRun.waitFor(() -> current() instanceof BrowserFragment));
		assertEquals(1, backEntries());
		String url = loaded(current());
		assertTrue(url, url.startsWith(backend.baseUrl() + "webapp/en-US/Merchant/Details/2001?back=1"));

		go("back"); // the page's back button
		// The very same fragment instance comes back, with its flip pages kept.
		assertSame(tiles, shown(HomeFragment.class));
		assertEquals(0, backEntries());
		View page = tiles.flipView.getSelectedView();
		assertEquals(Arrays.asList("Merchants", "Campaigns", "Coffee Corner"), titles(page));
		tiles.flipView.flipToNext(); // the flip view shown again turns its page number
		assertEquals("Page 2 of 3", text(tiles.getView(), R.id.page_text));
		assertTrue(AppRun.waitFor(() -> tiles.flipView.getPageCount() == 3));

		((ViewGroup) page.findViewById(R.id.six_pack_grid)).getChildAt(0).performClick(); // GO_TO_NATIVE?action=MerchantList
		CustomFragment merchants = shown(MerchantFragment.class);
		// Request index 2, because the first page's two requests came before it.
		assertEquals("en-US/Merchant/List2", backend.tileRequests.get(2).get("Path"));
		assertEquals(Arrays.asList("Coffee Corner", "Book Nook", "Tea House"), titles(merchants.flipView.getSelectedView()));
	}

	@Test
	public void nodePageShowsTitleAndBackThatReturns() throws Exception {
		// The home web fragment is kept so the test can check that back returns to it.
		CustomFragment web = current();
		go("homepage/20");
		// A node page shows a native top bar with the node's title and a visible back button.
		View bar = shown(HomeFragment.class).getView().findViewById(R.id.native_top_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Merchants", text(bar, R.id.page_title));
		View back = bar.findViewById(R.id.native_back_button);
		assertEquals(View.VISIBLE, back.getVisibility());

		back.performClick();
		// Back pops the node page and returns to the same web fragment once its view exists again.
		assertTrue(AppRun.waitFor(() -> current() == web && web.getView() != null));
		assertEquals(0, backEntries());
	}

	@Test
	public void favouriteOpensTheFavouritesAsTheMenuDoes() throws Exception {
		// This is the favourites URL from the app config, the one the menu's favourites entry
		// uses.
		String favourites = IMarkerApplication.config.getButton_urls().getMenu_my_favorite();
		// A plain favourite action replaces the content without adding a back entry.
		go("favourite");
		assertTrue(AppRun.waitFor(() -> current() instanceof BrowserFragment));
		assertEquals(0, backEntries());
		assertTrue(loaded(current()), loaded(current()).startsWith(favourites + "?"));

		home();
		CustomFragment web = current();
		// With a path, the favourites page is pushed with back=1, and the back key returns to the
		// home web page.
		go("favourite/articles/4001");
		assertTrue(AppRun.waitFor(() -> current() instanceof BrowserFragment));
		assertEquals(1, backEntries());
		assertTrue(loaded(current()), loaded(current()).startsWith(favourites + "?back=1"));
		main.onBackPressed();
		assertTrue(AppRun.waitFor(() -> current() == web));
	}
}
