/*
 * Shows the scan disclaimer in a web view, reusing the terms layout with a changed title, and
 * loads the page address from the app config when one is loaded. Its one button is labelled back,
 * is shown at once, and closes the screen through agreeButtonClick.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ralnozo.android.DDML.object.CustomWebView;

/** class QR disclaimer activity */
public class QRDisclaimerActivity extends Activity {
	/** widget initialization */
	Button agreeButton;	
	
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
        
        ((TextView) findViewById(R.id.tnc_title)).setText(R.string.scan_disclaimer);
        
        CustomWebView webView = (CustomWebView) findViewById(R.id.tnc_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSavePassword(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // An ARGB color with alpha 1, almost fully transparent, so the layout behind the page
        // shows through.
        webView.setBackgroundColor(0x01000000);
        
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new IMWebViewClient(this) {
        	@Override
        	public void onPageFinished(WebView view, String url) {        		
        		super.onPageFinished(view, url);
        		// The null check covers a page that finishes before agreeButton is assigned; the
        		// button is already visible in any case.
        		if (agreeButton != null)
        			agreeButton.setVisibility(View.VISIBLE);
        	}
        });
        
        // The page is loaded only when a config exists; otherwise the web view stays empty.
        if (IMarkerApplication.config != null)
        	webView.loadUrl(IMarkerApplication.config.getQRDisclaimer());       

        agreeButton =(Button)findViewById(R.id.tnc_agree_button);  
        
        agreeButton.setVisibility(View.VISIBLE);	
        agreeButton.setText(R.string.back);	
    }
    
	/**
	 * Closes the disclaimer and returns to the screen that opened it.
	 */
	public void agreeButtonClick(View view) {
		finish();
	}
}
