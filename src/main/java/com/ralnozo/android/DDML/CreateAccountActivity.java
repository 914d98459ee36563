/*
 * Shows the membership registration page in a CustomWebView and closes when the flow lands on one
 * of the fixed URLs. The WebView client extends IMWebViewClient and defers to it first, applying
 * its own rules only to URLs the parent does not take over. The page address is
 * CURRENT_MEMBERSHIP_API_URL plus MEMBERSHIP_REGISTER.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnozo.android.DDML.object.CustomWebView;

public class CreateAccountActivity extends Activity {
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IMarkerApplication.checkConfig(this);
        
        // Set content view of the registration page
        setContentView(R.layout.create_acc);
        
        // These fixed success and fail URLs are passed to loadUrlWithCallback and also matched in
        // the client below, where reaching either of them finishes the activity.
        String callbackSuccess = "http://www.yahoo.com/";
		String callbackFail = "http://www.google.com";
		
        CustomWebView webView = (CustomWebView) findViewById(R.id.acc_create_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(IMarkerApplication.bgColor);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        webView.setWebViewClient(new IMWebViewClient(this){
        	
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			Log.i("webViewurl", "webView... webView URL:" + url);
    			
    			// If IMWebViewClient handles the URL (returns true), that result is kept and none
    			// of the checks below run.
    			boolean result = super.shouldOverrideUrlLoading(view, url);
    			
    			if(!result)
    			{
	    			Boolean urlResult = true;
	    			// The PIN verification pages load in the WebView; every other URL returns
	    			// true, so it is not loaded and the page stays where it is.
	    			if ( url.contains(AsyncTaskAPI.MEMBERSHIP_ACTIVATION_VERIFY_PIN_PROCESS) || url.contains(AsyncTaskAPI.MEMBERSHIP_ACTIVATION_VERIFY_PIN) )
					{
	    				urlResult = false;
					}
	    			else
	    			{
		    			// The three fixed URLs finish the activity without setting any result.
		    			if(url.contains("http://vendor.example/")){
		    				Log.d("haha", "haha Create Acc Back");
		    				finish();
		    			}
		    			else if(url.contains("http://www.yahoo.com/")){
		    				Log.d("haha", "haha Create Acc Success");
		    				finish();
		    			}
		    			else if(url.contains("http://www.google.com")){
		    				Log.d("haha", "haha Create Acc Fail");
		    				finish();
		    			} 
	    			}
	    			
	    			result = urlResult;
    			} 
    			
    			
    			return result;
    		}
    		
    	});
        
    	webView.loadUrlWithCallback(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + AsyncTaskAPI.MEMBERSHIP_REGISTER, callbackSuccess, callbackFail);
 
    }

	/**
	 * Closes the registration screen.
	 */
	public void backButtonClick(View view)
	{
		finish();
	}
}
