/*
 * Hosts the app's main screen: a sliding-menu activity that swaps content fragments, drives the
 * top navigation bar, and turns scanned codes, push payloads and login callbacks into server
 * lookups or browser pages. A scan result arrives through onActivityResult and is parked in the
 * static result field. onResume then runs scanAction, which calls one of the two lookup methods,
 * and returnResult picks a browser page or a dialog from the server's Type. Content changes go
 * through switchContent, which keeps fragmentStack in step with the fragment back stack so that
 * onBackPressed can restore the previous fragment. A background thread in checkInboxCount fetches
 * the unread count, and the badge is updated on the UI thread. One-time tutorials and push
 * notifications are deferred to a delayed task in onResume.
 */
package com.ralnozo.android.DDML;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.Session;
import com.ralnozo.android.DDML.menuFragment.BrowserFragment;
import com.ralnozo.android.DDML.menuFragment.CampaignFragment;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.menuFragment.HomeFragment;
import com.ralnozo.android.DDML.menuFragment.MerchantFragment;
import com.ralnozo.android.DDML.menuFragment.SettingFragment;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.ralnozo.android.DDML.object.LoginUser;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.zxing.client.android.CaptureActivity;
import com.imarker.encrypt.IMSimpleIntegerCipher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opensource.DeviceUniqueID;
import opensource.XButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the AsyncTaskAPI callback, so every lookup started with this as the listener
 * comes back through returnResult.
 */
public class MainActivity extends BaseActivity implements AsyncTaskAPICallback{
	
	public static boolean bannerEnable = false;
	public static boolean isUsingFlip = false;
	public static boolean isUsingSlide = false;
	public static boolean nativeFavourite = false;
	public static boolean demoGrid = false;
	public static boolean testInbox = false;
	public static boolean pointToDev = false;
	public static boolean usingActionBar = false;
	public static boolean notificationEnable = true;
	/**
	 * Set to true in onResume and false in onPause, so it reads true only while this activity is
	 * resumed.
	 */
	public static boolean isInForeground = false;
	
	private ViewGroup aboveView;
	public ViewGroup fakeMenu;
	/**
	 * Set from the scanner's result extras; it chooses whether scanAction treats result as a
	 * numeric marker id or as a plain QR string.
	 */
	private static boolean isImarker;
	/**
	 * Assigned in onCreate; background threads and posted runnables reach the live activity
	 * through it (for example checkInboxCount and notificationAlert).
	 */
	public static MainActivity activity;
	
	/**
	 * Static, so a scanned string survives from onActivityResult to the following onResume. Each
	 * branch of returnResult, or a dialog button it shows, sets it back to null once handled.
	 */
	private static String result;
	ImageButton homeButton;
	ImageButton campaignButton;
	ImageButton merchantButton;
    public SharedPreferences appSharedPrefs;
    /**
     * Holds one entry per transaction added to the fragment back stack: the fragment that was
     * showing before that transaction. onBackPressed indexes it with the back-stack count, so the
     * two lengths must stay equal.
     */
    private static ArrayList<Fragment> fragmentStack;
    Dialog dialog;
    
    public MainMenuListFragment mainMenuListFragment;
    AsyncTask<Void, Void, Void> mRegisterTask;
    AsyncTaskAPI scanAsyncTaskAPI;
    AsyncTaskAPI logoutAsyncTaskAPI;
    
    /**
     * Request codes passed to startActivityForResult; each must be distinct so onActivityResult
     * can tell the replies apart.
     */
    public final static int SCAN_ACTIVITY = 100;
    public final static int LOGIN_ACTIVITY = 101;
    public final static int SCAN_ACTIVITY_FROM_WEBVIEW = 102;
    public final static int DOWNLOAD_DOCUMENT = 103;
    
    private int testCount = 10;
    private Fragment mContent;
    Button countIcon;
    
    /**
     * True when either flip or slide mode is on; the one-argument openBrowserFragment uses it to
     * decide whether the page is added to the back stack.
     */
    public static boolean isUsingNative() {
    	return isUsingFlip || isUsingSlide;
    }
   
    /**
     * Looks up the page for a marker id that the caller has already encrypted. The stored login
     * user is sent when one exists, and empty UserID and eToken otherwise. The reply comes back to
     * returnResult under GET_PAGE_BY_IMARKER.
     */
    public void openImarkerTag(String encryptMarkerId) {
    	String udid = DeviceUniqueID.getDeviceUniqueID(this);
    	if (appSharedPrefs == null) {
    		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	}
    	
    	Gson gson = new Gson();
    	// With no saved user the default is an empty string, and Gson returns null for empty
    	// input, which leads to the else branch below.
    	String json = appSharedPrefs.getString("loginUser", "");
    	LoginUser user = gson.fromJson(json, LoginUser.class);
    	
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("APIVersion", IMarkerApplication.API_VERSION);
    	params.put("DeviceID", udid);
    	params.put("LCID", IMarkerApplication.changeReadableLanguage(this));
    	params.put("isLogined", Boolean.toString(((IMarkerApplication) getApplication()).isLogin()));
    	if (user != null) {
	    	params.put("UserID", user.getUserId());
	    	params.put("eToken", user.getToken());
    	}
    	else {
    		params.put("UserID", "");
	    	params.put("eToken", "");
    	}
    	params.put("eImarkerID", encryptMarkerId);
    	
    	scanAsyncTaskAPI = new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_API_URL, AsyncTaskAPI.GET_PAGE_BY_IMARKER, params);
    	scanAsyncTaskAPI.execute();
    }
    
    /**
     * Read once in onResume and then cleared. A non-empty value is loaded into the current
     * CustomFragment, and an empty string only refreshes its web view.
     */
    public static String loginCallback;
    public static String scanCallback;

	/**
	 * Sends a scanned or pushed string to the server. A trusted-domain string opens at once, and
	 * the request is only logged with no callback. Any other string waits for returnResult to
	 * decide between a page, an alert or a raw-text dialog.
	 */
	public void scanQRString(String QRString) {
		String udid = DeviceUniqueID.getDeviceUniqueID(this);
		if (appSharedPrefs == null) {
			appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);	
    	}
		Gson gson = new Gson();
    	String json = appSharedPrefs.getString("loginUser", "");
    	LoginUser user = gson.fromJson(json, LoginUser.class);
    	
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("APIVersion", IMarkerApplication.API_VERSION);
    	params.put("LCID", IMarkerApplication.changeReadableLanguage(this));
    	params.put("DeviceID", udid);
    	params.put("isLogined", Boolean.toString(((IMarkerApplication) this.getApplication()).isLogin()));
    	if (user != null) {
    		params.put("UserID", user.getUserId());
    		params.put("eToken", user.getToken());
    	}
    	else {
    		params.put("UserID", "");
	    	params.put("eToken", "");
    	}
    	params.put("QRString", QRString);
    	if (IMarkerApplication.isTrustDomain(QRString)) {
    		openBrowserFragment(QRString);
    		
    		// A null callback means the reply is never delivered to returnResult; the browser page
    		// is already open.
    		AsyncTaskAPI logNoticeTaskAPI = new AsyncTaskAPI(this, null, AsyncTaskAPI.CURRENT_API_URL, AsyncTaskAPI.GET_PAGE_BY_QR, params);
        	logNoticeTaskAPI.execute();
        	result = null;
    		
    	}
    	else {  
    		// The reply handler shows and clears result, so a string not from the scanner (a push
    		// or page request) is parked there too.
    		result = QRString;
	    	scanAsyncTaskAPI = new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_API_URL, AsyncTaskAPI.GET_PAGE_BY_QR, params);
	    	scanAsyncTaskAPI.execute();
    	}
	}
    
	/**
	 * When isImarker is set, the digits in result go through Integer.parseInt, which throws
	 * NumberFormatException on anything non-numeric. The number is then encrypted with a cipher
	 * built with 3 before the lookup.
	 */
	private void scanAction(String resultString) {
		if (appSharedPrefs == null) {
    		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	}
		
		if(isImarker) {
			IMSimpleIntegerCipher simpleIntegerCipher = new IMSimpleIntegerCipher(3);
			String encryptMarkerId = simpleIntegerCipher.encrypt(Integer.parseInt(result)).trim();
			openImarkerTag(encryptMarkerId);
		}
		else {
			scanQRString(result);
		}
	}
    
	/**
	 * Called before onResume when a started activity returns, so the scan fields set here are
	 * acted on by scanAction in the following onResume.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		showContent();
		
		Log.d("Activity Result", "requestCode: "+requestCode);
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
		}
		
		// The document viewer has returned, so the temporary file kept in the static field is
		// deleted and the reference dropped.
		if (requestCode == DOWNLOAD_DOCUMENT) {
			CustomWebView.currentFile.delete();
			CustomWebView.currentFile = null;
		}
		
	    // Full-screen browser replies are passed on to the current content fragment, which started
	    // that activity.
	    if (requestCode == BrowserActivity.FULLSCREEN_WEB) {
	    	mContent.onActivityResult(requestCode, resultCode, intent);
	    }
	    if ((requestCode == SCAN_ACTIVITY || requestCode == SCAN_ACTIVITY_FROM_WEBVIEW) && intent != null) {
	        // Both the plain scan and the scan started from a web view store their outcome here;
	        // an intent of null (for example on cancel) leaves the previous values in place.
	        result = intent.getExtras().getString("result");
	        isImarker = intent.getExtras().getBoolean("isImarker");
	    }

        // This check uses the result code rather than the request code, so a login result from any
        // request rebuilds the menu adapter.
        if (resultCode == LoginActivity.LOGIN_RESULT) {
        	mainMenuListFragment.resetAdapter();
        }
	}
    
	public void openBrowserFragment(String urlString) {
		openBrowserFragment(urlString, isUsingNative());
	}

	/**
	 * With addBack true the page is marked as opened from native screens, and the switch keeps the
	 * current fragment on the back stack.
	 */
	public void openBrowserFragment(String urlString, boolean addBack) {
		BrowserFragment browserFragment = new BrowserFragment(R.layout.browser);
		browserFragment.setUrl(urlString);
		if (addBack) {
			browserFragment.setFromNative(true);
		}
		mainMenuListFragment.switchFragment(browserFragment, addBack);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Notification extras are written to this activity's private preferences, so onResume can
		// read them back when notifications are enabled.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
		    notificationMsg = extras.getString("notification_message");
		    notificationDetail = extras.getString("notification_detail");
		    getPreferences(MODE_PRIVATE).edit().putString("notification_message", notificationMsg).commit();
			getPreferences(MODE_PRIVATE).edit().putString("notification_detail", notificationDetail).commit();
		}
		
		// Runs before super.onCreate, so any configuration it loads is in place before the base
		// class sets up.
		IMarkerApplication.checkConfig(this);
		
		super.onCreate(savedInstanceState);
		
		Log.d("LIFE CYCLE", "Main Create");
		
		// Window features must be requested before setContentView, which runs further down.
		if (usingActionBar) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}
		else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		activity = this;
		if (appSharedPrefs == null) {
			appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		// The unread count stored in preferences starts at zero on every create.
		activity.appSharedPrefs.edit().putInt("inboxCount", 0).commit();
		
		// Creates the process-wide cookie sync instance before any web view in the app asks for
		// it.
		CookieSyncManager.createInstance(this);
		
		try {
			registerGCM();
		}
		catch(UnsupportedOperationException e) {
			boolean showGcmError = getPreferences(MODE_PRIVATE).getBoolean("gcmError", true);
			if (showGcmError) {
				Toast.makeText(this, R.string.gcm_not_supported, Toast.LENGTH_LONG).show();
				getPreferences(MODE_PRIVATE).edit().putBoolean("gcmError", false).commit();
			}
		}
		
		// Restores the content fragment saved by onSaveInstanceState, and falls back to
		// HomeFragment when none was saved.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}

		if (mContent == null) {
			mContent = new HomeFragment(R.layout.home_fragment);
		}
		
		aboveView = (ViewGroup)getLayoutInflater().inflate(R.layout.content_frame, null);
		
		
		// set the Above View
		setContentView(aboveView);
		
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content_frame, mContent)
			.commit();
		fakeMenu = (ViewGroup)aboveView.findViewById(R.id.fake_menu);
		
		// set the Behind View
		mainMenuListFragment = new MainMenuListFragment();
        setBehindContentView(R.layout.menu_frame);
        getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.menu_frame, mainMenuListFragment)
			.commit();
		
        // In action-bar mode the navigation buttons come from a separately inflated bar. Otherwise
        // they come from fake_menu inside the content layout, and both paths wire the same button
        // ids below.
        View view;
		if (usingActionBar) {
			view = getLayoutInflater().inflate(R.layout.natvigation_bar, null);
		}
		else {
			view = fakeMenu;
		}
        
        if (usingActionBar) {
	        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	        getSupportActionBar().setDisplayShowCustomEnabled(true);
	        getSupportActionBar().setBackgroundDrawable(null);
        }

        if (usingActionBar) {
        	countIcon = (Button)view.findViewById(R.id.count_icon);
        }
        else {
        	countIcon = (Button)aboveView.findViewById(R.id.count_icon);
        }
        
        // Each navigation button first refreshes the inbox count, and it does nothing further
        // while showTutorial is true.
        view.findViewById(R.id.nav_menu_btn).setOnClickListener(
				  new View.OnClickListener() {
				    public void onClick(View v) {
				    	checkInboxCount();
				      if (!showTutorial) {
				    	  toggle();
				    	  showMenuTutorial();
				      }
				    }
				  });
        
        homeButton = (ImageButton)view.findViewById(R.id.nav_home_btn);
        homeButton.setOnClickListener(
				  new View.OnClickListener() {
				    public void onClick(View v) {
				    	checkInboxCount();
				      if (!showTutorial) {
				    	  setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_HOME);
				    	  // Switching with index 0 replaces the content and makes the selected tab
				    	  // the only disabled button, so repeated taps are ignored.
				    	  mainMenuListFragment.switchFragment(new HomeFragment(R.layout.home_fragment),0);
				      }
				    }
				  });
        
        merchantButton = (ImageButton)view.findViewById(R.id.nav_merchant_btn);
        merchantButton.setOnClickListener(
				  new View.OnClickListener() {
				    public void onClick(View v) {
				    	checkInboxCount();
				      if (!showTutorial) {
				    	  setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_MERCHANT);
				    	  mainMenuListFragment.switchFragment(new MerchantFragment(R.layout.home_fragment),0);
				      }
				    }
				  });

        campaignButton = (ImageButton)view.findViewById(R.id.nav_campaign_btn);
        campaignButton.setOnClickListener(
				  new View.OnClickListener() {
				    public void onClick(View v) {
				    	checkInboxCount();
				      if (!showTutorial) {
				    	  setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_CAMPAIGN);
				    	  mainMenuListFragment.switchFragment(new CampaignFragment(R.layout.home_fragment),0);
				      }
				    }
				  });
        
        view.findViewById(R.id.nav_scan_btn).setOnClickListener(
				  new View.OnClickListener() {
				    public void onClick(View v) {
				    	if (!showTutorial) {
				    		// Devices without a camera get a dialog with a fixed message instead
				    		// of the scanner.
				    		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				        		Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
				    	        startActivityForResult(intent, SCAN_ACTIVITY);
				        	}
					    	else {
					    		
					            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					            builder.setMessage("此裝置不支援鏡頭");
					            builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int item) {
					                    dialog.dismiss();
					                }
					            });
					            builder.create().show();
					            
					    	}
				    	}
				    }
				  });
        
		// The custom bar is attached only after all its listeners are set.
		if (usingActionBar) {
	        getSupportActionBar().setCustomView(view, new ActionBar.LayoutParams(
	        		ActionBar.LayoutParams.MATCH_PARENT,
	        		ActionBar.LayoutParams.MATCH_PARENT));
        }
	}
	
	/**
	 * Shows a one-off full-screen web dialog for LoadingActivity.newFeatureUrl; nothing happens
	 * while that URL is null.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showNewFeature() {
		if (LoadingActivity.newFeatureUrl != null) {
			final Dialog dialog = new Dialog(this);
		    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		    dialog.setContentView(R.layout.webview_dialog);
		    dialog.setCancelable(false);
		    dialog.setCanceledOnTouchOutside(false);
		    dialog.show();
		    
			CustomWebView webview = (CustomWebView)dialog.findViewById(R.id.dialog_webview);
			webview.setWebViewClient(new WebViewClient() {
				
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					dialog.dismiss();
				}
				
				// Returning true keeps every navigation inside this web view. Links are loaded
				// here by hand, and the close marker dismisses the dialog instead of loading.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            if(url.contains("http://close")) {
		            	dialog.dismiss();
		            }
		            else {
		            	view.loadUrl(url);
		            }
		            
		            return true;
				}
				
			    @Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
			    	// Also checked when a page starts loading, so a close URL reached by redirect
			    	// or script closes the dialog too.
			    	if (url.contains("http://close")) {
			        	dialog.dismiss();
			        }
					else {
						super.onPageStarted(view, url, favicon);
					}

				}
			});
			
			webview.getSettings().setJavaScriptEnabled(true);
			webview.loadUrlWithoutParams(LoadingActivity.newFeatureUrl);
			
			XButton closeButton = (XButton)dialog.findViewById(R.id.close_button);
			closeButton.setVisibility(View.GONE);
		}
	}

	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Registered in registerGCM for the gcm.DISPLAY_MESSAGE action; it only logs what it receives.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override

		public void onReceive(Context context, Intent intent) { 
			Log.i("i-marker", "BroadcastReceiver onReceive");
		}
	};
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * Uses the GCM library to check device and manifest support, then registers when there is no
	 * registration id yet. With an existing id, it sends the id to the app server through regPush
	 * and marks the device registered on a background task. onCreate catches the
	 * UnsupportedOperationException that the device check can throw.
	 */
	private void registerGCM() {
		/**** GCM Start ****/
		checkNotNull(SENDER_ID, "SENDER_ID");
		
		GCMRegistrar.checkDevice(this); 
		GCMRegistrar.checkManifest(this); 
		registerReceiver(mHandleMessageReceiver, new IntentFilter("gcm.DISPLAY_MESSAGE")); 
		final String regId = GCMRegistrar.getRegistrationId(this); 
		
		Log.d("PushID", regId);
		
		// The library returns an empty string when the device is not registered yet; register
		// starts the process asynchronously.
		if (regId.equals("")) { 
			GCMRegistrar.register(this, SENDER_ID); 
		}else{ 
			IMarkerApplication.regPush(this, this, regId);
			if (!GCMRegistrar.isRegisteredOnServer(this)) { 
				final MainActivity activity = this; 
				mRegisterTask = new AsyncTask<Void, Void, Void>() { 
					@Override 
					protected Void doInBackground(Void... params) { 
						GCMRegistrar.setRegisteredOnServer(activity, true); 
						return null; 
					} 
	
					@Override 
					protected void onPostExecute(Void result) { 
						// Dropping the reference marks the task finished, so onDestroy only
						// cancels a task that is still running.
						mRegisterTask = null; 
					} 
	
				}; 
				mRegisterTask.execute(null, null, null); 
			}
		}
		/**** GCM End ****/
	}
	
	
	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver was never registered,
	 * as happens when registerGCM threw before reaching registerReceiver; the catch covers that
	 * case.
	 */
	@Override 
	public void onDestroy() {
		if (mRegisterTask != null) { 
			mRegisterTask.cancel(true); 
		} 
		try { 
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this); 
		} catch (IllegalArgumentException e) {
			e.printStackTrace(); 
		}
		super.onDestroy(); 
	}
	
	/**
	 * Walks the tree depth first and sets each descendant before its parent. For example, a layout
	 * holding a button and a nested layout disables the nested layout's children first, then the
	 * nested layout, then the button, and finally the root.
	 */
	public static void setViewGroupEnabled(final ViewGroup view,final boolean enabled) {
		int childern = view.getChildCount();
		
		for(int i = 0; i < childern; i++) {
			View child = view.getChildAt(i);
			if (child instanceof ViewGroup) {
				MainActivity.setViewGroupEnabled((ViewGroup) child, enabled);
			}
			child.setEnabled(enabled);
		}
		view.setEnabled(enabled);
	}
	
	/**
	 * While true, the navigation buttons ignore taps. showPopupTutorial sets it back to false 500
	 * ms after the tutorial is dismissed.
	 */
	private boolean showTutorial = false;
	/**
	 * Set to true in onResume and cleared by either showMainTutorial, so the delayed check in
	 * onResume shows the tutorial at most once per resume.
	 */
	private boolean readyToShowTutorial = false;
	
	public void setShowTutorial() {
		if (appSharedPrefs == null) {
    		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	}
		
		boolean hasShownMainTutorial = appSharedPrefs.getBoolean("hasShownMainTutorial", false);
		if (!hasShownMainTutorial) {
			showTutorial = false;
		}
	}
	
	public boolean getReadyToShowTutorial() {
		return readyToShowTutorial;
	}
	/**
	 * On first run it disables the main view and shows both the touch tutorial and the web help.
	 * On later runs it shows the new-feature dialog once, if LoadingActivity asked for it. The
	 * hasShownMainTutorial flag is written by showPopupTutorial.
	 */
	public void showMainTutorial() {
		
		if (appSharedPrefs == null) {
    		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	}
		
		boolean hasShownMainTutorial = appSharedPrefs.getBoolean("hasShownMainTutorial", false);
		if (!hasShownMainTutorial) {
			setViewGroupEnabled(aboveView, false);
			showPopupTutorial();
			showWebHelp();
		}
		else {
			if (LoadingActivity.showNewFeature) {
				showNewFeature();
				LoadingActivity.showNewFeature = false;
			}
		}
		readyToShowTutorial = false;
	}
	
	/**
	 * Forces the tutorial when show is true without checking or changing the saved first-run flag,
	 * apart from the write inside showPopupTutorial.
	 */
	public void showMainTutorial(boolean show) {		
		if (show) {
			setViewGroupEnabled(aboveView, false);
			showPopupTutorial();
			showWebHelp();
		}
		readyToShowTutorial = false;
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	private void showWebHelp() {
 		final PopupWindow popup = new PopupWindow(this);
		popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
 		CustomWebView helpWebView = new CustomWebView(this);
 		String url = IMarkerApplication.config.getHelp();

 		helpWebView.getSettings().setJavaScriptEnabled(true);
 		helpWebView.getSettings().setLoadWithOverviewMode(true);
 		
 		helpWebView.setWebChromeClient(new WebChromeClient());
 		helpWebView.setWebViewClient(new WebViewClient() {
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
		        popup.dismiss();
		        
		        if (LoadingActivity.showNewFeature) {
					showNewFeature();
					LoadingActivity.showNewFeature = false;
				}
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            if (url.contains("http://close")) {
	            	popup.dismiss();
	            	
	            	if (LoadingActivity.showNewFeature) {
						showNewFeature();
						LoadingActivity.showNewFeature = false;
					}
	            }
	            else {
	            	view.loadUrl(url);
	            }
	            
	            return true;
			}
			
		    @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	if (url.contains("http://close")) {
		        	popup.dismiss();
		        	
		        	if (LoadingActivity.showNewFeature) {
						showNewFeature();
						LoadingActivity.showNewFeature = false;
					}
		        }
				else {
					super.onPageStarted(view, url, favicon);
				}

			}
		});
 		// Alpha 144 out of 255 on black lets the screen underneath show through the page
 		// background.
 		helpWebView.setBackgroundColor(Color.argb(144, 0, 0, 0));
 		// setLayerType exists only from Honeycomb (API 11) onward, so older devices skip the call.
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
 			helpWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
 		}
 		helpWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
 		helpWebView.loadUrl(url);
 		
 		popup.setContentView(helpWebView);

		popup.setBackgroundDrawable(new ColorDrawable(268435456));
		popup.showAtLocation(aboveView, Gravity.NO_GRAVITY, 0, 0);
		popup.update(100, 100);
	}
	
	/**
	 * Any touch on the overlay re-enables the main view that showMainTutorial disabled and closes
	 * the popup. The first-run flag is saved as soon as the popup is shown, so the tutorial is not
	 * repeated even if the app stops before a touch.
	 */
	private void showPopupTutorial() {
		final PopupWindow popup = new PopupWindow(this);
		popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View tutorial = getLayoutInflater().inflate(R.layout.main_tutorial, null);
		popup.setContentView(tutorial);
		
		popup.setOutsideTouchable(true);
		popup.setTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(1073741824));
	       popup.setTouchInterceptor(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	            	MainActivity.setViewGroupEnabled(aboveView, true);
	            	popup.dismiss();
	            	
		            // The 500 ms delay keeps the touch that closed the tutorial from also
		            // triggering a navigation button, whose listeners check showTutorial.
		            Handler handler = new Handler();
		            handler.postDelayed(new Runnable() {
		                 public void run() {
		                	showTutorial = false;
		                 }
		            }, 500);
	                return true;
	           }
	    });
		popup.showAtLocation(aboveView, Gravity.NO_GRAVITY, 0, 0);
		popup.update(100, 100);
		
		appSharedPrefs.edit().putBoolean("hasShownMainTutorial", true).commit();
	}
	
	/**
	 * Shown once, over the sliding menu's view, the first time the menu is opened from the menu
	 * button; any touch closes it.
	 */
	public void showMenuTutorial() {
		if (appSharedPrefs == null) {
    		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	}
		
		boolean hasShownMenuTutorial = appSharedPrefs.getBoolean("hasShownMenuTutorial", false);
		if (!hasShownMenuTutorial) {
			final PopupWindow popup = new PopupWindow(this);
			popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			View tutorial = getLayoutInflater().inflate(R.layout.menu_tutorial, null);
			popup.setContentView(tutorial);
			
			popup.setOutsideTouchable(true);
			popup.setTouchable(true);
			popup.setBackgroundDrawable(new ColorDrawable(1073741824));
		       popup.setTouchInterceptor(new View.OnTouchListener() {
		            public boolean onTouch(View v, MotionEvent event) {
		            	popup.dismiss();
		                return true;
		           }
		    });
			popup.showAtLocation(mainMenuListFragment.getView(), Gravity.NO_GRAVITY, 0, 0);
			popup.update(100, 100);
			
			appSharedPrefs.edit().putBoolean("hasShownMenuTutorial", true).commit();
		}
	}
	
	
    /**
     * Checks run in order: an open share menu closes first, then web history goes back, then the
     * fragment back stack pops, and with nothing left an exit dialog appears.
     */
    @Override  
	public void onBackPressed() {  
		if (mContent instanceof CustomFragment && ((CustomFragment)mContent).shareMenuIsShown()) {
			((CustomFragment)mContent).hideShareOptions();
		}
		else if (mContent instanceof CustomFragment &&((CustomFragment)mContent).webView != null && ((CustomFragment)mContent).webView.canGoBack()){
			((CustomFragment)mContent).webView.goBack();
		}
		else {
			
		    // For example, after two switches with addBack, count is 2 and fragmentStack holds [A,
		    // B]. Back restores B from index 1, removes it, and pops the matching transaction.
		    int count = getSupportFragmentManager().getBackStackEntryCount();
		    
		    if (count > 0) {
		    	if (fragmentStack != null && fragmentStack.size()>0) {
		    		mContent = fragmentStack.get(count-1);
		    		fragmentStack.remove(count-1);
		    		super.onBackPressed();
		    		if (mContent instanceof CustomFragment) {
		    			((CustomFragment)mContent).refreshWebView();
		    		}
				}
		    	else {
		    		// The back stack has entries but the parallel list is empty, so the app
		    		// returns to a fresh home fragment without adding back history.
		    		mainMenuListFragment.switchFragment(new HomeFragment(R.layout.home_fragment),0, false);
		    	}
		    }
		    else {
		    	IMarkerApplication.alert(this, null, getString(R.string.exit_msg), getString(R.string.cancel), getString(R.string.exit), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, new DialogInterface.OnClickListener() {
		            @Override
					public void onClick(DialogInterface dialog, int which) {
		            	// Exit finishes the activity and then kills the whole process, not just
		            	// this screen.
		            	MainActivity.this.finish();
		            	android.os.Process.killProcess(android.os.Process.myPid());
					}
		        }).show();
		    }
		}
	} 
	
	public String notificationMsg = null;
	public String notificationDetail = null;

	/**
	 * Runs after onActivityResult, so a scan result stored there is handled here through
	 * scanAction.
	 */
	@SuppressLint("NewApi")@Override
	protected void onResume() {
		Log.d("LIFE CYCLE", "Main Resume");
		
		if(notificationEnable) {
			notificationMsg = this.getPreferences(MODE_PRIVATE).getString("notification_message", null);
			notificationDetail = this.getPreferences(MODE_PRIVATE).getString("notification_detail", null);
		}
		isInForeground = true;
		showContent();
		readyToShowTutorial = true;
		if (showTutorial) {
			showMainTutorial();
		}

        // The tutorial check and the notification handling wait one second after resume. The
        // tutorial is shown only if nothing has cleared readyToShowTutorial during that wait.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
             public void run() {
             	setShowTutorial();
				if (getReadyToShowTutorial()) {
					showMainTutorial();
				}

				showNotificationAlert();
             }
        }, 1000);
        
        super.onResume();
        
        if (countIcon != null) {
        	countIcon.bringToFront();
        }
		
		// The handlers reached from scanAction, or the dialogs they show, clear result, so the
		// same scan is not repeated on the next resume.
		if (result != null) {
			scanAction(result);
		}
		// The cast assumes the current content is a CustomFragment whenever a login callback is
		// pending.
		if (loginCallback != null) {
			if (loginCallback.length() > 0) {
				((CustomFragment)mContent).loadUrl(loginCallback);
			}
			else {
				((CustomFragment)mContent).refreshWebView();
			}
			loginCallback = null;
		}
	}
	
	@Override
	protected void onPause() {
		isInForeground = false;
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saves the current content fragment under the same key that onCreate reads back.
	    getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	public void switchContent(Fragment fragment) {
		switchContent(fragment, false);
	}
	
	/**
	 * With addBack, the replaced fragment is pushed onto fragmentStack, and the transaction is
	 * named after the current back-stack count, so the first one is named 0. Without it, the whole
	 * back stack is popped and the list dropped, so the new fragment becomes the root.
	 */
	public void switchContent(Fragment fragment, boolean addBack) {
		showContent();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		ft.replace(R.id.content_frame, fragment);
		if(addBack) {
			ft.addToBackStack(""+getSupportFragmentManager().getBackStackEntryCount());
			if (fragmentStack == null) {
				fragmentStack = new ArrayList<Fragment>();
			}
			// Must be recorded before mContent is overwritten below, because this list entry is
			// what onBackPressed restores.
			fragmentStack.add(mContent);
		}
		else {
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			fragmentStack = null;
		}
		mContent = fragment;
		ft.commit();
		
		// Closes the sliding menu 200 ms later, after the transaction has been committed.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			 public void run() {
				  getSlidingMenu().showContent();
			 }
		}, 200);
	}
	
	public void settingButtonClick(View view) {
		Fragment newContent = new SettingFragment(R.layout.setting);
		if (newContent != null){
			mainMenuListFragment.switchFragment(newContent);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
	        return super.dispatchKeyEvent(event);
	    }
	    return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Handles both lookup types. Type URL opens Content in the browser and Type ALERT shows
	 * Content in a dialog. Any other type falls back to the stored scan text: URL-like text gets
	 * an offer to open it externally, and other text gets a disclaimer dialog.
	 */
	@Override
	public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject jsonObject) {
		
		if(asyncTaskAPI.api.equals(AsyncTaskAPI.GET_PAGE_BY_IMARKER) || asyncTaskAPI.api.equals(AsyncTaskAPI.GET_PAGE_BY_QR)) {
			
			try {
				// getString throws JSONException when Type is missing. The catch below only logs
				// it, so no dialog appears and result keeps its value.
				String resultType = jsonObject.getString("Type");
				
			
				if (resultType != null) {
					if (resultType.equalsIgnoreCase("URL")) {
						String content = jsonObject.getString("Content");
						openBrowserFragment(content);
						result = null;
					}
					else if (resultType.equalsIgnoreCase("ALERT")) {
						String content = jsonObject.getString("Content");
						AlertDialog messageDialog = IMarkerApplication.alert(this, getString(R.string.scan_title), content, getResources().getString(R.string.ok),
				        		null,
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int item) {
				                        dialog.dismiss();
				                    }
				                    
				        }, null);
						messageDialog.show();
						result = null;
					}
					else if (MainActivity.validateUrlPath(result)) {
						final AlertDialog undefinedDialog = IMarkerApplication.alert(this, getString(R.string.scan_title), result, getString(R.string.scan_close), getString(R.string.scan_open),
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) {
				                    	dialog.dismiss();
				                    	result = null;
				                    }
				        }, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int id) {
				                    	String url = result;
				                    	if (!url.startsWith("https://") && !url.startsWith("http://")) {
				                    	    url = "http://" + url;
				                    	}
				                        Intent i = new Intent(Intent.ACTION_VIEW);
				                        i.setData(Uri.parse(url));
				                        startActivity(i);
				                        result = null;
				                    }

				        });
						undefinedDialog.show();
					}
					else {
						final AlertDialog undefinedDialog = IMarkerApplication.alert(this, getString(R.string.scan_title), result, getString(R.string.scan_disclaimer), getString(R.string.ok),
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) {
				                        Intent intent = new Intent(MainActivity.this, QRDisclaimerActivity.class);
				                		MainActivity.this.startActivity(intent);
				                    }
				        }, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int id) {
				                    	dialog.dismiss();
				                    }

				        });
						undefinedDialog.show();

						result = null;
					}
				}   
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Accepts an optional http or https scheme, a host of at least two dot-separated parts, and an
	 * optional path, with surrounding spaces allowed. For example, example.com/a?b=1 matches,
	 * while hello world and localhost do not.
	 */
	public static boolean validateUrlPath(String url) {
		String URL_REGEX = "^\\s*((http|https)://)?[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&:\\/~\\+#]*[\\w\\-\\@?^=%&\\/~\\+#])?\\s*$";
		Pattern p = Pattern.compile(URL_REGEX);
		Matcher m = p.matcher(url);
		return m.matches();
	}
	
	public enum MENU_TOP_BAR {
		MENU_TOP_BAR_NONE, 
		MENU_TOP_BAR_HOME, 
		MENU_TOP_BAR_MERCHANT, 
		MENU_TOP_BAR_CAMPAIGN
	};
	
    /**
     * The selected tab is also disabled, so tapping the current section again does nothing; NONE
     * re-enables all three tabs.
     */
    public void setMenuTopBar(MENU_TOP_BAR menuTopBar) {
    	switch (menuTopBar) {
		case MENU_TOP_BAR_NONE:
			homeButton.setSelected(false);
			campaignButton.setSelected(false);
			merchantButton.setSelected(false);
			
			homeButton.setEnabled(true);
			campaignButton.setEnabled(true);
			merchantButton.setEnabled(true);
			break;
		case MENU_TOP_BAR_HOME:
			homeButton.setSelected(true);
			campaignButton.setSelected(false);
			merchantButton.setSelected(false);
			
			homeButton.setEnabled(false);
			campaignButton.setEnabled(true);
			merchantButton.setEnabled(true);
			break;
		case MENU_TOP_BAR_MERCHANT:
			homeButton.setSelected(false);
			campaignButton.setSelected(false);
			merchantButton.setSelected(true);
			
			homeButton.setEnabled(true);
			campaignButton.setEnabled(true);
			merchantButton.setEnabled(false);
			break;
		case MENU_TOP_BAR_CAMPAIGN:
			homeButton.setSelected(false);
			campaignButton.setSelected(true);
			merchantButton.setSelected(false);
			
			homeButton.setEnabled(true);
			campaignButton.setEnabled(false);
			merchantButton.setEnabled(true);
			break;
		default:
			break;
		}
    }
	
    /**
     * A pending notification detail opens the inbox only for a logged-in user. Otherwise the saved
     * notification is discarded and the badge count is refreshed.
     */
    private void showNotificationAlert() {
    	Log.d("Notification Alert", "check right after loading");
    	if (notificationDetail != null && ((IMarkerApplication)getApplicationContext()).isLogin()) {
    		goInboxFromPush();
		}
		else {
			clearSavedNotification();
			checkInboxCount();
		}
    }
    
    /**
     * Posts to the UI thread, so it can be called from a background thread. The open button passes
     * the detail to checkIsPushRequest.
     */
    public void notificationAlert(final String message, final String detail) {
    	if (notificationEnable) {
    		runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					AlertDialog alertDialog = IMarkerApplication.alert(activity, getString(R.string.inbox), message, getString(R.string.cancel), getString(R.string.scan_open), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									dialog.dismiss();
								}
					}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									checkIsPushRequest(detail);
								}
					});
					alertDialog.show();
				}
    		});
		}
    }
    
    /**
     * The inbox fragment is kept as the current content before switching, and the saved
     * notification is cleared so it does not open again on the next resume.
     */
    private void goInboxFromPush() {
    	mContent = mainMenuListFragment.inboxSetup();
		mainMenuListFragment.switchFragment(mContent, 3);
    	clearSavedNotification();
    }
    
    /**
     * Clears both the fields and the copies saved in preferences, because onResume reloads the
     * fields from preferences.
     */
    private void clearSavedNotification() {
    	notificationMsg = null;
		notificationDetail = null;
		this.getPreferences(MODE_PRIVATE).edit().putString("notification_message", notificationMsg).commit();
		this.getPreferences(MODE_PRIVATE).edit().putString("notification_detail", notificationDetail).commit();
    }
    
    /**
     * Reads the part after the REQUEST::PUSH marker and its optional question mark; for example
     * action=scan&target=ABC gives the action scan and the target ABC. Alert, url, pop_url and
     * scan each act on the target. Both values must be present, and any other input does nothing
     * but clear the saved notification.
     */
    private void checkIsPushRequest(String url) {
    	if (url.contains("REQUEST::PUSH")) {
    		String query = url.split("REQUEST::PUSH\\??")[1];
    		HashMap<String, String> urlMap = CustomWebView.getQueryMap(query);
    		 
    		String action = urlMap.get("action");

    		if (action != null && urlMap.get("target") != null) {
	    		String target = urlMap.get("target");
	    		if (action.equalsIgnoreCase("alert")) {
	    			IMarkerApplication.alert(activity, null, target, activity.getString(R.string.ok), null,
	    		        new DialogInterface.OnClickListener() {
	    		            public void onClick(DialogInterface dialog, int which) {
	    		            	dialog.dismiss();
	    		            }
	    					
	    					
	    		    }, null).show();
	    		}
	    		else if (action.equalsIgnoreCase("url")) {
	    			openBrowserFragment(target);
	    		}
	    		else if (action.equalsIgnoreCase("pop_url")) {
	    			Intent intent = new Intent(activity, BrowserActivity.class);
	    			intent.putExtra("target", target);
	    			activity.startActivityForResult(intent, BrowserActivity.FULLSCREEN_WEB);
	    		}
	    		else if (action.equalsIgnoreCase("scan")) {
	    			scanQRString(target);
	    		}
    		}
    	}
		
		notificationMsg = null;
		notificationDetail = null;
		this.getPreferences(MODE_PRIVATE).edit().putString("notification_message", notificationMsg).commit();
		this.getPreferences(MODE_PRIVATE).edit().putString("notification_detail", notificationDetail).commit();
    }

    /**
     * For a logged-in user it fetches the count on a new thread and posts the badge update to the
     * UI thread, since views may only be changed there. A logged-out user has the count reset and
     * the badge hidden.
     */
    public void checkInboxCount() {
    	if (((IMarkerApplication)getApplicationContext()).isLogin()) {
			Thread thread = new Thread(new Runnable() {
				@Override
			    public void run() {
					try {
						final URL url = new URL(AsyncTaskAPI.CURRENT_WEBAPP_URL + AsyncTaskAPI.CHECK_INBOX + 
										  ((IMarkerApplication) getApplication()).loadUrlQueryString());
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			            // Reads time out after 10 seconds and connects after 15. Any failure,
			            // including a timeout, is only logged, and the badge keeps its previous
			            // state.
			            conn.setReadTimeout(10000 /* milliseconds */);
			            conn.setConnectTimeout(15000 /* milliseconds */);
			            conn.setRequestMethod("GET");
			            // Starts the query
			            conn.connect();
						
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}

						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
					    // Only the first line of the response is parsed, so the JSON must arrive
					    // on a single line.
					    final String jsonString = reader.readLine();
					    reader.close();
					    
						final JSONObject jsonObject = new JSONObject(jsonString);
						boolean success = jsonObject.getBoolean("success");
						
						if (success) {
							activity.runOnUiThread(new Runnable(){
						        public void run() {
						        	try {
										int count = jsonObject.getInt("count");
										boolean unchanged = mainMenuListFragment.updateInbox(count);
										Log.d("Update Count", "Count: "+count+" Unchanged: "+unchanged+" URL: "+url.toString());
						        		// The top-bar badge is only changed when the count changed.
						        		if (countIcon != null && !unchanged) {
						        			
							    	    	countIcon.setOnClickListener(new View.OnClickListener() {
						                    	@Override
						                    	public void onClick(View v) {
						                    		mContent = mainMenuListFragment.inboxSetup();
												mainMenuListFragment.switchFragment(mContent, 3);
						                    	}
						                    });
							    	    	
								    	    // Zero hides the badge, 1 to 99 are shown as numbers,
								    	    // and any other value, for example 150, is shown as
								    	    // 99+.
								    	    if (count == 0) {
									    		hideInboxCount();
								    	    }
								    	    else if (count > 0 && count < 100) {
									    		countIcon.setVisibility(View.VISIBLE);
									    		countIcon.setText(""+count);
									    		testCount--;
								    	    }
								    	    else {
									    		countIcon.setVisibility(View.VISIBLE);
									    		countIcon.setText("99+");
									    		testCount--;
								    	    }
						        		}
									} catch (JSONException e) {
										e.printStackTrace();
									}

						        }
						    }); 
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
			    }
			});
			
			thread.start();
		}
		else {
			resetInboxCount();
		}
    }
    
    /**
     * Zeroes the stored count as well as hiding the badge, matching the reset done in onCreate.
     */
    public void resetInboxCount() {
		activity.appSharedPrefs.edit().putInt("inboxCount", 0).commit();
		hideInboxCount();
    }
    
    private void hideInboxCount() {
    	if (countIcon != null) {
    		countIcon.setVisibility(View.GONE);
    	}
    }
}
