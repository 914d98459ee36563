/*
 * Shows the page named by the "target" extra in a CustomWebView. When the intent carries both
 * callbackSuccess and callbackFail, a custom client watches navigation. It finishes on fixed
 * account-flow URLs, and on a callback URL it returns that URL to the caller as the "callback"
 * result extra. Without both callbacks it uses IMWebViewClient and loads the target directly.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnozo.android.DDML.object.CustomWebView;

public class BrowserActivity extends Activity {
	
	private String target;
	private String callbackSuccess;
	private String callbackFail;
	
	private CustomWebView webView;
		
	public static final int FULLSCREEN_WEB = 2000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IMarkerApplication.checkConfig(this);	
			
		// A missing extras bundle leaves all three fields null, which takes the IMWebViewClient
		// branch below.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			target = extras.getString("target");
			callbackSuccess = extras.getString("callbackSuccess");
			callbackFail = extras.getString("callbackFail");
		}
		
		setContentView(R.layout.browser);	
		
		webView = (CustomWebView)findViewById(R.id.browser_web_view);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		WebSettings settings = webView.getSettings(); 
		
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		webView.setWebChromeClient(new WebChromeClient());
		
		if(callbackSuccess != null && callbackFail != null){
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result = true;
					// The PIN verification pages return false, so the WebView loads them itself.
					if ( url.contains(AsyncTaskAPI.MEMBERSHIP_ACTIVATION_VERIFY_PIN_PROCESS) || url.contains(AsyncTaskAPI.MEMBERSHIP_ACTIVATION_VERIFY_PIN) )
					{
						result = false;
					}
					else
					{
						// These fixed URLs close the screen without setting a result, and they are
						// checked before the callback URLs.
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
						else{
							
							// Compared case-insensitively, with callbackFail tested first, so it
							// wins if both callbacks are the same URL.
							if(url.equalsIgnoreCase(callbackFail)){
								backToCallback(callbackFail);
							}
							else if(url.equalsIgnoreCase(callbackSuccess)){
								backToCallback(callbackSuccess);
							}
							else{
								// Any other URL is loaded explicitly and true is returned, keeping
								// all navigation inside this WebView.
								view.loadUrl(url);
							}
						}
					}
					
					return result;
				}
							
				
			});
			
			
			webView.loadUrlWithCallback(target, callbackSuccess, callbackFail);
		}
		else{
			webView.setWebViewClient(new IMWebViewClient(this));
			webView.loadUrl(target);
		}		
	}
	
	/**
	 * Sets RESULT_OK with the matched URL before going back, so the caller receives it in
	 * onActivityResult.
	 */
	private void backToCallback(String callback){
		setResult(RESULT_OK, new Intent().putExtra("callback", callback));
		super.onBackPressed();
	}

}
