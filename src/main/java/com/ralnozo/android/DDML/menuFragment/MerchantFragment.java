/*
 * Builds the merchant screen. It picks the flip or slide layout from app-wide flags, shows the
 * configured top merchant list page in a visible web view, and wires the flip view to
 * merchant-list content and the slide view to general content with a type name. Web view state
 * goes into the saved bundle and comes back from it on recreation. The flip view follows the
 * fragment's pause and resume.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aphidmobile.flip.FlipViewController;
import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;
import com.ralnozo.android.DDML.object.CustomWebView;

public class MerchantFragment extends CustomFragment {

	public MerchantFragment(){
		this(-1);
	}
	
	public MerchantFragment(int resouceId){
		super(resouceId);
	}
	
	public MerchantFragment(int resouceId, String nodeId){
		super(resouceId, nodeId);
	}
	
	public MerchantFragment(int resouceId, String nodeId, String typeName){
		super(resouceId, nodeId, typeName);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout id is chosen before the base onCreateView call so that call sees it.
		if (MainActivity.isUsingFlip) {
			mResourceId = R.layout.native_home_fragment;
		}
		else if (MainActivity.isUsingSlide) {
			mResourceId = R.layout.native_slide_fragment;
			// Only slide mode overrides the type name. In flip mode it keeps the constructor's
			// value.
			currentTypeName = "Merchant";
		}
		
		View v = super.onCreateView(inflater, container, savedInstanceState, true);
		((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_MERCHANT);
		
		webView = (CustomWebView) v.findViewById(R.id.scan_web_view);
		
		if (webView != null && webView.getVisibility() == View.VISIBLE) {
			setupWebView();
			
			// Restoring from the bundle keeps the page the user was on. A fresh start loads the
			// URL only once config has been loaded.
			if(savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else if (IMarkerApplication.config != null){
				webView.loadUrl(IMarkerApplication.config.getButton_urls().getTop_merchant_list());
			}
		}
		
		flipView = (FlipViewController) v.findViewById(R.id.home_content);
		setupFlipView(currentNodeId, AsyncTaskAPI.CONTENT_MERCHANT_LIST);
		
		slideView = (ViewPager) v.findViewById(R.id.slide_content);
		setupSlideView(currentNodeId, AsyncTaskAPI.CONTENT_GENERAL, currentTypeName);
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  if(webView != null) {
		  webView.saveState(outState);
	  }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Null-checked because findViewById gives null when the layout has no flip view.
		if (flipView != null) {
			flipView.onResume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (flipView != null) {
			flipView.onPause();
		}
	}
}
