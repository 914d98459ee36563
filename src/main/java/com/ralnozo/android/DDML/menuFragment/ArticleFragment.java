/*
 * Builds the article list screen. It picks the flip or slide layout from app-wide flags, shows the
 * configured home page in a visible web view, and wires the flip and slide views to article-list
 * content for the current node. The web view's state is written into the saved bundle and read
 * back when the view is created again. The flip view is paused and resumed along with the
 * fragment.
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

public class ArticleFragment extends CustomFragment {

	/**
	 * Type name handed to setupSlideView. It stays null unless the four-argument constructor is
	 * used, since the base class is not given it.
	 */
	private String typeName;
	
	public ArticleFragment(){
		this(-1);
	}
	
	public ArticleFragment(int resouceId){
		super(resouceId);
	}
	
	public ArticleFragment(int resouceId, String nodeId){
		super(resouceId, nodeId);
	}
	
	public ArticleFragment(int resouceId, String nodeId, String typeName){
		super(resouceId, nodeId);
		this.typeName = typeName;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout id is set before the base onCreateView call so that call sees it. With
		// neither flag set, the id from the constructor is kept.
		if (MainActivity.isUsingFlip) {
			mResourceId = R.layout.native_home_fragment;
		}
		else if (MainActivity.isUsingSlide) {
			mResourceId = R.layout.native_slide_fragment;
		}
		
		View v = super.onCreateView(inflater, container, savedInstanceState, true);
	
		// A web view already held from an earlier creation is kept and only has its history
		// cleared, instead of being looked up again.
		if(webView == null) {
			webView = (CustomWebView) v.findViewById(R.id.scan_web_view);
		}
		else {
			webView.clearHistory();
		}
		
		// Only a visible web view is set up and loaded.
		if (webView != null && webView.getVisibility() == View.VISIBLE) {
			setupWebView();
			
			// A saved bundle restores the previous page. A fresh start loads the home URL only
			// once config exists.
			if(savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else if (IMarkerApplication.config != null){
				webView.loadUrl(IMarkerApplication.config.getButton_urls().getMenu_home());
			}
		}
		
		flipView = (FlipViewController) v.findViewById(R.id.home_content);
		setupFlipView(currentNodeId, AsyncTaskAPI.CONTENT_ARTICLE_LIST);
		
		slideView = (ViewPager) v.findViewById(R.id.slide_content);
		setupSlideView(currentNodeId, AsyncTaskAPI.CONTENT_ARTICLE_LIST, typeName);
		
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
