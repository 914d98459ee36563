/*
 * Loads the membership PIN-processing page for the username passed in the Intent and closes when
 * the page navigates to an exit URL. onCreate builds a query string from the Username extra and
 * the two callback URLs, configures the CustomWebView with an IMWebViewClient subclass, then loads
 * the page with plain loadUrl. The navigation filter matches the verify-pin screen's but has no
 * pass-through branch, so any link with a host that reaches it is kept from loading.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ForgotPasswordVerifyPinProcessActivity extends Activity
{
	String userName;
	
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
		
		setContentView(R.layout.forgot_password_verify_pin_process);
		
		// Set by ForgotPasswordActivity after a SUCCESS reply; when the extra is missing, the
		// ternary adds the text "null" to the query.
		userName = getIntent().getStringExtra("Username");
		String parameters = "";
		try {
			parameters = "?Username=" + (userName != null ? URLEncoder.encode(userName, "UTF-8") : userName) + "&callbackSuccess=" + URLEncoder.encode("http://www.yahoo.com/", "UTF-8") + "&callbackFail=" + URLEncoder.encode("http://www.google.com", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		CustomWebView webView = (CustomWebView)findViewById(R.id.forgot_password_verify_pin_process_web_view);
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
				
				boolean handled = super.shouldOverrideUrlLoading(view, url);
				
				if (!handled)
				{
					if (url.contains("http://publisher.example/")){
						Log.d("haha","haha Create Acc Back");
						ForgotPasswordVerifyPinProcessActivity.this.finish();
					} else if (url.contains("http://www.yahoo.com/")) {
						Log.d("haha","haha Create Acc Success");
						ForgotPasswordVerifyPinProcessActivity.this.finish();
					} else if (url.contains("http://www.google.com")) {
						Log.d("haha","haha Create Acc Fail");
						ForgotPasswordVerifyPinProcessActivity.this.finish();
					}
				}
				// Exit URLs finish the screen; every URL, handled or not, is kept from loading in
				// the WebView.
				return true;
			}
		});
		webView.loadUrl(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + AsyncTaskAPI.MEMBERSHIP_FORGET_PASSWORD_VERIFY_PIN_PROCESS + parameters);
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
