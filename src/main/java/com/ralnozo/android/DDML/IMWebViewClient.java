/*
 * Shared WebViewClient for the app's web screens: it shows one progress HUD while pages load,
 * aborts and offers a retry when loading stalls, replaces failed pages with a local error page,
 * and decides which URLs stay in the WebView. The HUD, its counter, the timeout thread and the
 * last URL folder are static, so every instance and every web screen share them. onPageStarted
 * shows the HUD and starts a TimeOutThread, while onPageFinished, onReceivedError and the timeout
 * path call hideLoading to end both. Subclasses call shouldOverrideUrlLoading first and treat a
 * true result as already handled.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.object.CustomWebView;

import opensource.ProgressHUD;

public class IMWebViewClient extends WebViewClient implements DialogInterface.OnCancelListener{
	private static ProgressHUD progressHUD;
	/**
	 * Counts open loads; showLoading leaves it at 1, and hideLoading resets any value at or below
	 * zero to 0.
	 */
	private static int progressCount = 0;
	private static TimeOutThread timeOutThread;
	/**
	 * In milliseconds; the thread compares page progress once per 10-second sleep.
	 */
	private final int TIMEOUT_INTERVAL = 10000;
	/**
	 * Directory part of the last started URL, compared by CheckIsSameArticle.
	 */
	private static String currentUrlFolder;
	private static boolean isSameArticle = false;

	Activity activity;
	CustomFragment fragment;
	
	public IMWebViewClient(Activity activity){
		this.activity = activity;
	}
	
	public IMWebViewClient(Activity activity, CustomFragment fragment){
		this.activity = activity;
		this.fragment = fragment;
	}
	
	private void showLoading()
	{
		// Hiding first means the count goes 0 to 1, or 1 to 0 to 1, so the previous HUD is
		// dismissed before a new one replaces it.
		hideLoading();
		
		// No HUD is shown for a finishing activity, but the count still rises so the matching hide
		// stays balanced.
		if (!activity.isFinishing()){
			progressHUD = ProgressHUD.show(activity, "", true, true, this);
		}

		progressCount++;
		Log.d("client", "show: " + progressCount);
	}
	
	public static void hideLoading()
	{
		// Reaching zero also stops the running timeout thread and dismisses the HUD; negative
		// counts from extra calls are reset to 0.
		progressCount--;
		Log.d("client", "hide: " + progressCount);
		
		if (progressCount <= 0)
		{
			if(timeOutThread != null){
				timeOutThread.isRunning = false;
				timeOutThread = null;
			}
			progressCount = 0;
			if (progressHUD != null && progressHUD.isShowing()){
				progressHUD.dismiss();
				progressHUD = null;
			}
		}
	}
	
	@Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
		showLoading();
		
		// A page from a different folder clears the WebView cache; pages in the same folder keep
		// it.
		isSameArticle = CheckIsSameArticle(url);
		if(!isSameArticle){
			view.clearCache(true);
		}
		
		String currentUrl = url;
		// Local file URLs and URLs that already have a query keep their form; others get the app's
		// query string appended. That string is used only for logging, the retry URL and the super
		// call, while the WebView keeps loading the original url.
		if(!url.startsWith("file:///")){
			Uri UrlParse = Uri.parse(url);
			String paramUrl = UrlParse.getEncodedQuery();
			if(paramUrl == null){
				currentUrl += ((IMarkerApplication) IMarkerApplication.getContext()).loadUrlQueryString(false);
			}
		}
		
		// Fragment hosts re-check page controls on a new folder; otherwise pre-Honeycomb devices
		// route the start through shouldOverrideUrlLoading, whose result is ignored.
		if(fragment != null && !isSameArticle){
			fragment.CheckPageControl();
		}else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			shouldOverrideUrlLoading(view, url);
		}
		
		Log.i("webViewurl", "webView URL: with parameters " + currentUrl);
		// The previous timer is stopped so only the newest page's load is watched.
		if(timeOutThread != null)
		{
			timeOutThread.isRunning = false;
			timeOutThread = null;
		}
		
		timeOutThread = new TimeOutThread(true, (CustomWebView)view, currentUrl);
		timeOutThread.start();
		
		super.onPageStarted(view, currentUrl, favicon);
    }
	
	// Stops loading and offers a retry when the page progress stalls for a whole interval
	private class TimeOutThread extends Thread
	{
		private boolean isRunning;
		private boolean done = false;
		private CustomWebView view;
		private String currentUrl;
		private int progress = 0;
		
		public TimeOutThread(boolean isRunning, CustomWebView view, String currentUrl) {
			this.isRunning = isRunning;
			this.view = view;
			this.currentUrl = currentUrl;
		}
		
		@Override
		public void run() {
            // Loops until a timeout fires or hideLoading or onPageStarted clears isRunning.
            while(!done && isRunning) {
            	try {
                    Thread.sleep(TIMEOUT_INTERVAL);
                } catch (InterruptedException e) {
                	e.printStackTrace();
                }
                
        		activity.runOnUiThread(new Runnable() {
        			public void run() {
        				// Example: after the first 10 s the page is at 40, so 40 is stored; if it
        				// is still 40 ten seconds later, loading stops and the retry dialog
        				// appears. A page still at 0 after the first interval times out at once,
        				// since progress starts at 0.
        				int currentProgress = view.getProgress();
        				if(isRunning && !Thread.interrupted() && progress == currentProgress && currentProgress < 100)
        				{
        					done = true;
        					view.stopLoading();
        					IMWebViewClient.hideLoading();
        					
        					if(activity != null && !view.isDestroyed)
        					{
	            				IMarkerApplication.alert(activity, activity.getResources().getString(R.string.webview_timeout_title), 
	        							activity.getResources().getString(R.string.webview_timeout),
	        							activity.getResources().getString(R.string.cancel),
	        							activity.getResources().getString(R.string.retry),
	        							new DialogInterface.OnClickListener() {
	        								public void onClick(DialogInterface dialog, int which) {
	        									dialog.dismiss();
	        								}
	        							}, 
	        							
	        							new DialogInterface.OnClickListener() {
	        								public void onClick(DialogInterface dialog, int which) {
	        									// Retry loads currentUrl, which may carry the
	        									// appended query string.
	        									view.loadUrl(currentUrl);
	        								}
	        							}).show();
        					}
        				}
        				else
        				{
        					progress = currentProgress;
        				}
        			}
        		});
            }
		}
	}
    
	@Override
	public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
		hideLoading();
		
		// The local error page is loaded before any alert, so the failing page is not left on
		// screen.
		view.loadUrl("file:///android_asset/error.html");
		Log.d("Error from WebView Client", errorCode + "");
		
		if(errorCode == WebViewClient.ERROR_FILE_NOT_FOUND
				|| errorCode == WebViewClient.ERROR_CONNECT
				|| errorCode == WebViewClient.ERROR_TIMEOUT){
			activity.runOnUiThread(new Runnable() {
				public void run() {
					IMarkerApplication.alert(activity, activity.getResources().getString(R.string.server_error_title), 
							activity.getResources().getString(R.string.server_error),
							activity.getResources().getString(R.string.cancel),
							activity.getResources().getString(R.string.retry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, 
							
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									view.loadUrl(failingUrl);
								}
							}).show();
				}
			});
			
		} else if(errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME){
			// Goes back two history entries instead of showing an alert; the error page was
			// requested just above.
			view.goBackOrForward(-2);
			
		} else if(errorCode == WebViewClient.ERROR_HOST_LOOKUP){
			// A host lookup failure is reported as no internet connection, with the same retry of
			// failingUrl.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					IMarkerApplication.alert(activity, activity.getResources().getString(R.string.server_error_title), 
							activity.getResources().getString(R.string.no_internet),
							activity.getResources().getString(R.string.cancel),
							activity.getResources().getString(R.string.retry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, 
							
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									view.loadUrl(failingUrl);
								}
							}).show();
				}
			});
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		hideLoading();
		if(view instanceof CustomWebView)
		{
			CustomWebView webView = (CustomWebView) view;
			// Clears the CustomWebView's request state once a page ends.
			webView.resetRequest();
		}
		
		final WebView currentView = view;
		
		// After one second, the background set by the activity from IMarkerApplication.bgColor is
		// replaced with white, if a background is still set.
		new Handler().postDelayed(new Runnable() {
	    	@Override
			public void run() {
	    		if(currentView != null && currentView.getBackground() != null)
	            	currentView.setBackgroundColor(Color.WHITE);
			}
	    }, 1000);
		
		super.onPageFinished(view, url);
	}

	@Override
	public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm)
	{
		// Only this one host gets credentials; every other auth request is cancelled.
		if(host.equals("192.168.1.169"))
			handler.proceed("HTTP_AUTH_USER", "HTTP_AUTH_PASSWORD");
		else
			handler.cancel();
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
        
        if(view instanceof CustomWebView)
        {
                CustomWebView webView = (CustomWebView) view;
                // A resource request that matches a callback URL halts the page load.
                if(webView.checkIsCallback(url))
                {
                        view.stopLoading();
                }
        }
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.i("webViewurl", "webView... webView URL:" + url);
		
		if(view instanceof CustomWebView)
        {
            CustomWebView webView = (CustomWebView) view;
            // Callback URLs are consumed here, so the WebView never loads them.
            if(webView.checkIsCallback(url))
            {
					return true;
            }
        }
        
		// return false to load url on the same webview instead of opening default web browser
		Uri UrlParse = Uri.parse(url);
		String host = UrlParse.getHost();
		
		// Any URL with a host stays in the WebView; hostless ones such as mailto: or tel: go to an
		// ACTION_VIEW Intent.
		if(host != null)
		{
			return false;
		}
		else
		{
			try {
		        Intent i = new Intent(Intent.ACTION_VIEW, Uri
		            .parse(url));
		        activity.startActivity(i);
		    }
		    catch (final ActivityNotFoundException e) {
		        activity.runOnUiThread(new Runnable() {
					public void run() {
						// When no app handles the scheme, the exception message is shown as a
						// toast, and true is still returned.
						Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					}
		        });
		    }
			return true;
		}
	}
	
	private boolean CheckIsSameArticle(String currentUrl){
		String currentUrlFolder = "";
		boolean isSameArticle = false;
		
		String[] urlArray = currentUrl.split("/");
		for(int i = 0; i < urlArray.length - 1; i++){
			currentUrlFolder += urlArray[i] + "/";
		}
		
		if(IMWebViewClient.currentUrlFolder != null && currentUrlFolder.equalsIgnoreCase(IMWebViewClient.currentUrlFolder))
			isSameArticle = true;
		
		// Stored on every call, so each result compares only with the immediately previous page.
		IMWebViewClient.currentUrlFolder = currentUrlFolder;
		return isSameArticle;
	}
	
	@Override
	public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error)
	{
		// Every SSL error cancels the load.
		handler.cancel();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the HUD only zeroes the count; the HUD field and the timeout thread are left
		// for the next hideLoading.
		progressCount = 0;
	}
}
