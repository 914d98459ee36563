/*
 * Shows the membership PIN-verification page in a web view and closes the screen when the page
 * navigates to one of its exit URLs. The CustomWebView is loaded with loadUrlWithCallback and two
 * callback URLs. An IMWebViewClient subclass filters navigation: the base class decides first,
 * then verify-pin pages load in place, and back, success or failure URLs finish the activity.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnozo.android.DDML.object.CustomWebView;

public class ForgotPasswordVerifyPinActivity extends Activity
{
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IMarkerApplication.checkConfig(this);
		
		setContentView(R.layout.forgot_password_verify_pin);
		
		// These two URLs mark success and failure; the page is expected to navigate to one of
		// them, which the client below turns into finish().
		String callbackSuccess = "http://www.yahoo.com/";
		String callbackFail = "http://www.google.com";
		
		CustomWebView webView = (CustomWebView)findViewById(R.id.forgot_password_verify_pin_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSavePassword(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setBackgroundColor(IMarkerApplication.bgColor);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new IMWebViewClient(this){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("webViewurl", "webView... webView URL:" + url);
				
				// The base handler returns true for callback URLs and for URLs without a host,
				// which skips all the checks below.
				boolean handled = super.shouldOverrideUrlLoading(view, url);
				
				if (!handled)
				{
					if (url.contains(AsyncTaskAPI.MEMBERSHIP_FORGET_PASSWORD_VERIFY_PIN_PROCESS) || url.contains(AsyncTaskAPI.MEMBERSHIP_FORGET_PASSWORD_VERIFY_PIN)){
						// Returning false lets the WebView load both verify-pin pages itself.
						return false;
					} else if (url.contains("http://publisher.example/")){
						Log.d("haha","haha Create Acc Back");
						ForgotPasswordVerifyPinActivity.this.finish();
					} else if (url.contains("http://www.yahoo.com/")) {
						Log.d("haha","haha Create Acc Success");
						ForgotPasswordVerifyPinActivity.this.finish();
					} else if (url.contains("http://www.google.com")) {
						Log.d("haha","haha Create Acc Fail");
						ForgotPasswordVerifyPinActivity.this.finish();
					}
				}
				// Every other URL is kept from loading, including the exit URLs, which only finish
				// the activity; links to other sites never open here.
				return true;
			}
		});
		webView.loadUrlWithCallback(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + AsyncTaskAPI.MEMBERSHIP_FORGET_PASSWORD_VERIFY_PIN, callbackSuccess, callbackFail);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if(IMarkerApplication.config == null){
			finish();
			Intent intentLoading = new Intent(this, LoadingActivity.class);
			startActivity(intentLoading);
		}
	}
	
	public void backButtonClick(View v){
		finish();
	}
}
