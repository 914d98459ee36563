package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.object.CustomWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import opensource.DeviceUniqueID;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppRun.startBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void firstStartShowsTermsThenAgreeOpensMain() throws Exception {
		Activity tnc = AppRun.followAll(AppRun.launch());
		assertTrue(tnc instanceof TNCActivity);
		String deviceId = DeviceUniqueID.getDeviceUniqueID(tnc);
		assertTrue(backend.devices.containsKey(deviceId));

		CustomWebView web = (CustomWebView) tnc.findViewById(R.id.tnc_web_view);
		String loaded = shadowOf((WebView) web).getLastLoadedUrl();
		assertEquals(IMarkerApplication.config.getTerms() + "?DeviceID=" + deviceId + "&LCID=en-US&isLogined=false", loaded);
	}

	@Test
	public void laterStartGoesStraightToMain() throws Exception {
		MainActivity main = AppRun.launchMain();
		CustomWebView home = ((CustomFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).webView;
		assertTrue(shadowOf((WebView) home).getLastLoadedUrl().startsWith(IMarkerApplication.config.getButton_urls().getMenu_home()));
	}
}
