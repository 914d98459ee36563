/*
 * Shows the data protection page in a web view after hiding the top bar.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;
import com.ralnozo.android.DDML.object.CustomWebView;

public class DataProtectionFragment extends CustomFragment {
	
	public DataProtectionFragment(){
		this(-1);
	}
	
	public DataProtectionFragment(int resouceId){
		super(resouceId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE);
		
		View v = super.onCreateView(inflater, container, savedInstanceState, false);
		
		webView = (CustomWebView) v.findViewById(R.id.data_protection_web_view);
		setupWebView();
		
		// Without loaded config, no URL is loaded here.
		if (IMarkerApplication.config != null) {
			webView.loadUrl(IMarkerApplication.config.getButton_urls().getMenu_data_protection());
		}
		
		return v;
	}
	
}
