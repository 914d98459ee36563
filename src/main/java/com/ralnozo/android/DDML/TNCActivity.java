/*
 * Shows the terms page in a web view and runs in one of two modes, chosen by the "haveAgreeButton"
 * intent extra, which defaults to true. In agree mode the button stays hidden until the page
 * finishes loading; a click then stores the acceptance flag "bAgreeTNC" and opens MainActivity, or
 * just closes the screen if the terms were already accepted. In read-only mode, which the menu
 * uses, the button reads back and closes the screen.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.ralnozo.android.DDML.object.CustomWebView;

/** class tnc activity */
public class TNCActivity extends Activity {
	/** widget initialization */
	Button agreeButton;	
	/**
	 * True for the agree flow; agreeButtonClick reads it, so onCreate must set it first.
	 */
	private boolean haveAgreeButton;
	
	/** override detection of config changes */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/** activity create for this page */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IMarkerApplication.checkConfig(this);
        
        setContentView(R.layout.tnc);
                
        CustomWebView webView = (CustomWebView) findViewById(R.id.tnc_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSavePassword(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(0x01000000);
        
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new IMWebViewClient(this) {
        	@Override
        	public void onPageFinished(WebView view, String url) {        		
        		super.onPageFinished(view, url);

        		// Shows the agree button only once the page has loaded; in read-only mode it is
        		// already visible.
        		if (agreeButton != null)
        			agreeButton.setVisibility(View.VISIBLE);
        	}
        });
        
        if (IMarkerApplication.config != null)
        	webView.loadUrl(IMarkerApplication.config.getTerms());       

        agreeButton =(Button)findViewById(R.id.tnc_agree_button);       
        // A missing intent or a missing extra both default to the agree flow.
        if (getIntent() != null)
        	haveAgreeButton= getIntent().getBooleanExtra("haveAgreeButton", true);
        else 
        	haveAgreeButton= true;
        
        if (haveAgreeButton) {
            agreeButton.setVisibility(View.INVISIBLE);	
            agreeButton.setText(R.string.agree);	
        } else {
        	agreeButton.setVisibility(View.VISIBLE);	
            agreeButton.setText(R.string.back);	
        }
    }
    
	public void agreeButtonClick(View view) {
		// Acceptance is stored in the private "IMarker" preferences file, not in the default
		// preferences the menu reads.
		SharedPreferences prefs = getSharedPreferences(
				"IMarker", Context.MODE_PRIVATE);
		
		if (haveAgreeButton) {
			if (prefs.getBoolean("bAgreeTNC", false)) {
				finish();
			} else {
				// First acceptance: opens the main screen, then records the flag so later clicks
				// only finish.
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("bAgreeTNC", true);
				prefsEditor.commit();
			}
		} else {
			finish();
		}
	}
}
