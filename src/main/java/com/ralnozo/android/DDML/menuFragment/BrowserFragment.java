/*
 * Shows a full-screen web view with the top bar hidden. The URL must be given through setUrl
 * before the view is created.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;
import com.ralnozo.android.DDML.object.CustomWebView;

public class BrowserFragment extends CustomFragment {

	private String url;
	private boolean fromNative = false;
	
	public BrowserFragment(int resouceId) {
		super(resouceId);
	}
	
	public BrowserFragment() {
		this(-1);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, true);
		((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE);
		
		webView = (CustomWebView) v.findViewById(R.id.browser_web_view);
		setupWebView();
		
		// Appends back=1 as a query parameter: page becomes page?back=1, and page?a=1 becomes
		// page?a=1&back=1. The flag is then cleared so a later recreation does not append it
		// twice.
		if (fromNative) {
			url += (url.contains("?") ? "&" : "?") + "back=1";
			
			fromNative = false;
		}
		
		webView.loadUrl(url);
		
		return v;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFromNative(boolean fromNative) {
		this.fromNative = fromNative;
	}

}
