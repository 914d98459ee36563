/*
 * Runs the startup chain of requests that picks server endpoints, checks the app version, loads
 * remote config and renews a saved login before moving to the next screen. onCreate fires the
 * server-target request, and every response comes back through returnResult, which branches on the
 * request's api name and starts the next step: server target, then version check, then GetConfig,
 * then token renewal when needed. The chosen endpoints are written into AsyncTaskAPI's static
 * CURRENT_* URLs, so each step relies on the one before it having set them. Default
 * SharedPreferences hold the saved login user and the last seen versions, which decide whether the
 * update reminder is shown and the new-feature flag is raised.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnozo.android.DDML.object.CustomWebView;
import com.ralnozo.android.DDML.object.IMarkerConfig;
import com.ralnozo.android.DDML.object.LoginUser;
import com.google.gson.Gson;
import com.imarker.encrypt.AES256Cipher;
import com.imarker.encrypt.AESObject;
import com.imarker.encrypt.IMCryptoWrapper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import opensource.DeviceUniqueID;
import opensource.XButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the callback to each AsyncTaskAPI it creates, so all results arrive in returnResult on
 * this one instance.
 */
public class LoadingActivity extends Activity implements
		DialogInterface.OnCancelListener, AsyncTaskAPICallback {

	SharedPreferences appSharedPrefs;
	/**
	 * One field per request in the chain; each is created just before it runs, so a field stays
	 * null until its step is reached.
	 */
	AsyncTaskAPI serverTargetTaskAPI;
	AsyncTaskAPI versionCheckTaskAPI;
	AsyncTaskAPI configTaskAPI;
	AsyncTaskAPI renewTokenAPI;
	private String appVersion;
	/**
	 * Set by the last branch of returnResult so that later results reaching that branch don't
	 * start MainActivity or TNCActivity again.
	 */
	boolean isGoingToOtherActivity = false;
	/**
	 * Raised by startGetConfig when the installed version is new on this device; it is static and
	 * nothing here sets it back to false.
	 */
	public static boolean showNewFeature = false;
	/**
	 * Feature page URL from the version check, with its _APP_ tag replaced by the installed
	 * version name.
	 */
	public static String newFeatureUrl;
	
	/**
	 * When true, the reminder path treats the latest version as 3.3 and the saved current version
	 * as 3.0, so the reminder shows and the new-feature flag is raised.
	 */
	private boolean testReminder = false;
	/**
	 * When true, the installed version is read as 2.8 before the minimum-version comparison.
	 */
	private boolean testForceUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A data URI on the launch intent is only logged by host; it doesn't change the loading
		// flow.
		Intent i = getIntent();
		Uri u = i.getData();
		if (u != null) {
			String host = u.getHost();
			Log.d("haha", "haha host = " + host);
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		setContentView(R.layout.loading);

		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The first request goes to the common storage URL, since the environment URLs are not
		// chosen yet.
		serverTargetTaskAPI = new AsyncTaskAPI(this, this, AsyncTaskAPI.CLOUD_STORAGE_COMMON_URL,
				AsyncTaskAPI.GET_SERVER_TARGET, new HashMap<String, Object>());
		serverTargetTaskAPI.execute();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Reads the saved login user and uses the days passed since its expiry time to choose: more
	 * than 30 logs out, 2 to 30 renews the token, and fewer does nothing. With no saved user, the
	 * stored empty string parses to null and nothing happens.
	 */
	private void checkIfExpire() {
		// Retrieving Previous Login User
		Gson gson = new Gson();
		String json = appSharedPrefs.getString("loginUser", "");
		LoginUser loginUser = gson.fromJson(json, LoginUser.class);

		if (loginUser != null) {

			Calendar todayCal = Calendar.getInstance();
			Calendar expiryDateTimeCal = Calendar.getInstance();
			// Without an expiry time the calendar stays at now, so diffDay is 0 and neither branch
			// runs.
			if (loginUser.getExpiryDateTime() != null)
				expiryDateTimeCal.setTimeInMillis(Long.parseLong(loginUser.getExpiryDateTime()));
			
			// Whole days past expiry, truncated: expired 45 hours ago gives 1, so no renewal;
			// expired 5 days ago gives 5 and renews; an expiry still in the future gives a
			// negative number and nothing runs.
			int diffDay = (int) ((todayCal.getTimeInMillis() - expiryDateTimeCal.getTimeInMillis()) / (24L * 60 * 60 * 1000));
			if(diffDay > 30)
			{
				IMarkerApplication.logout(LoadingActivity.this, null);
				// Clearing the stored user keeps the next launch from finding it again.
				appSharedPrefs.edit().putString("loginUser", null).commit();
				return;
				
			}
			else if(diffDay > 1 && diffDay <= 30)
			{
				// renew the token
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("APIVersion", IMarkerApplication.API_VERSION);
				map.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(this));
				map.put("UserID", loginUser.getUserId());
				// The token is sent as stored, with no decryption in this method.
				map.put("eToken", loginUser.getToken());

				renewTokenAPI = new AsyncTaskAPI(this, this,
						AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, AsyncTaskAPI.MEMBERSHIP_RENEW_TOEKN, map);
				renewTokenAPI.execute();
				
			}
		}
	}

	@Override
	public void returnResult(AsyncTaskAPI api, JSONObject jObj) {

		// Each branch matches the api name the request was created with. GET_CONFIG uses contains
		// because startGetConfig appends the version path to that name.
		if (api.api.equals(AsyncTaskAPI.GET_SERVER_TARGET)) {
			//check server settings
			try {
				appVersion = this.getPackageManager().getPackageInfo(
						this.getPackageName(), 0).versionName;
				// The response maps version names to an environment. Only the key equal to the
				// installed versionName, ignoring case, is acted on. If no key matches, no version
				// check starts and loading stops here.
				Iterator<String> iter = jObj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					if (key.equalsIgnoreCase(appVersion)) {
						String value = (String) jObj.get(key);
						// A value other than prod, uat or dev leaves the CURRENT_* URLs as they
						// were, and the version check still starts.
						if (value.equalsIgnoreCase("prod")) {
							AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = AsyncTaskAPI.CLOUD_STORAGE_PROD_URL;
							AsyncTaskAPI.CURRENT_API_URL = AsyncTaskAPI.API_PROD_URL;
							AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = AsyncTaskAPI.MEMBERSHIP_API_PROD_URL;
							AsyncTaskAPI.CURRENT_WEBAPP_URL = AsyncTaskAPI.WEBAPP_PROD_URL;
						} else if (value.equalsIgnoreCase("uat")) {
							AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = AsyncTaskAPI.CLOUD_STORAGE_UAT_URL;
							AsyncTaskAPI.CURRENT_API_URL = AsyncTaskAPI.API_UAT_URL;
							AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = AsyncTaskAPI.MEMBERSHIP_API_UAT_URL;
							AsyncTaskAPI.CURRENT_WEBAPP_URL = AsyncTaskAPI.WEBAPP_UAT_URL;
						} else if (value.equalsIgnoreCase("dev")) {
							AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = AsyncTaskAPI.CLOUD_STORAGE_DEV_URL;
							AsyncTaskAPI.CURRENT_API_URL = AsyncTaskAPI.API_DEV_URL;
							AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = AsyncTaskAPI.MEMBERSHIP_API_DEV_URL;
							AsyncTaskAPI.CURRENT_WEBAPP_URL = AsyncTaskAPI.WEBAPP_DEV_URL;
						}
						
						// Created only after the URLs are set, because it reads
						// CURRENT_CLOUD_STORAGE_URL when it is built.
						versionCheckTaskAPI = new AsyncTaskAPI(this, this,
								AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL,
								AsyncTaskAPI.VERSION_CHECK, new HashMap<String, Object>());
						versionCheckTaskAPI.execute();

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (api.api.equals(AsyncTaskAPI.VERSION_CHECK)) {
			try {
				String leastVersion = jObj.getString("least_version");

				appVersion = this.getPackageManager().getPackageInfo(
						this.getPackageName(), 0).versionName;

				String imagePath = jObj.getString("reminder_page");
				imagePath = IMarkerConfig.replaceTag(imagePath);

				String featureUrl = jObj.getString("feature_page");
				featureUrl = IMarkerConfig.replaceTag(featureUrl);
				newFeatureUrl = featureUrl.replace("_APP_", appVersion);

				if (testForceUpdate) {
					//for test
					appVersion = "2.8";
				}
				
				final String path = jObj.getString("update_path");
				
				// Versions are compared as floats, so installed 2.8 with least_version 3.0 shows
				// the forced update prompt. No path from this branch calls startGetConfig, so
				// loading stops at the prompt, and its button only opens the market page for
				// update_path.
				if (leastVersion != null
						&& Float.parseFloat(appVersion) < Float
								.parseFloat(leastVersion)) {
					// Phone version is older than least_version, so ask the
					// user to update from the market.
					IMarkerApplication.alert(this,
							null,
							LoadingActivity.this.getString(R.string.app_update),
							LoadingActivity.this.getString(R.string.update),
							null, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id="
													+ path));
									startActivity(intent);
								}
							}, null).show();

				} else {			
					String latestVersion = jObj.getString("latest_version");
					String savedLatestVersion = appSharedPrefs.getString("savedLatestVersion", null);
					
					if(testReminder) {
						//for test
						latestVersion = "3.3";
					}
					
					if (latestVersion != null
							&& (Float.parseFloat(appVersion) < Float
									.parseFloat(latestVersion))) {
						// phone version is behind version. Ask whether the
						// user wants to
						// update to the latest version or not.

						boolean isFirstTimeReminder;
						// The reminder shows once per latest version. With 3.2 saved and 3.3
						// latest it shows; the next launch finds 3.3 saved and goes straight to
						// startGetConfig.
						if(savedLatestVersion == null)
							isFirstTimeReminder = true;
						else if(savedLatestVersion != null && Float.parseFloat(savedLatestVersion) < Float.parseFloat(latestVersion))
							isFirstTimeReminder = true;
						else 
							isFirstTimeReminder = false;

						// Saved before the dialog appears, so the reminder counts as shown even if
						// the app closes while the dialog is open.
						SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();						
						prefsEditor.putString("savedLatestVersion", latestVersion);					
						prefsEditor.commit();
						
						if (isFirstTimeReminder) {
							// Show pop up by webview
							final Dialog dialog = new Dialog(this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.getWindow().setBackgroundDrawable(
									new ColorDrawable(android.graphics.Color.TRANSPARENT));

							dialog.setContentView(R.layout.webview_dialog);
							// The dialog can't be cancelled, so it is left only through the close
							// button, a close URL or a load error, and each of these continues
							// with startGetConfig.
							dialog.setCancelable(false);
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();

							CustomWebView webView = (CustomWebView) dialog
									.findViewById(R.id.dialog_webview);
							webView.setWebViewClient(new WebViewClient() {
								@Override
								public void onPageStarted(WebView view,
										String url, Bitmap favicon) {
									if (url.contains("http://close")) {
										startGetConfig(appVersion);
										dialog.dismiss();

									} else if (url.contains("market://")) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id="
														+ path));
										startActivity(intent);
										return;

									} else {
										super.onPageStarted(view, url, favicon);
									}
								}

								@Override
								public void onReceivedError(WebView view,
										int errorCode, String description,
										String failingUrl) {
									super.onReceivedError(view, errorCode,
											description, failingUrl);
									// Close the dialog and go on, as the close button does,
									// unless it was closed already
									if (dialog.isShowing())
										startGetConfig(appVersion);
									dialog.dismiss();
								}

								@Override
								public boolean shouldOverrideUrlLoading(
										WebView view, String url) {

									if (url.contains("http://close")) {
										startGetConfig(appVersion);
										dialog.dismiss();

									} else if (url.contains("market://")) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id="
														+ path));
										startActivity(intent);
									} else {
										view.loadUrl(url);
									}

									// Returning true keeps every navigation inside this handler;
									// other URLs load into the same view.
									return true;
								}
							});

							webView.getSettings().setJavaScriptEnabled(true);
							webView.loadUrl(imagePath);

							XButton closeBtn = (XButton) dialog
									.findViewById(R.id.close_button);
							closeBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startGetConfig(appVersion);
									dialog.dismiss();
								}
							});
						} else {
							startGetConfig(appVersion);
						}

					} else {					
						startGetConfig(appVersion);
					}					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (api.api.contains(AsyncTaskAPI.GET_CONFIG)) {
			// The whole response is mapped onto IMarkerConfig. Its server_paths, when present,
			// replace all four CURRENT_* URLs chosen from the server target.
			Gson gson = new Gson();
			IMarkerApplication.config = gson.fromJson(jObj.toString(), IMarkerConfig.class);
			
			if(IMarkerApplication.config != null  && IMarkerApplication.config.getServer_paths() != null)
			{
				IMarkerConfig.Paths paths = IMarkerApplication.config.getServer_paths();
				AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = paths.getSTORAGE();
				AsyncTaskAPI.CURRENT_API_URL = paths.getAPI();
				AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = paths.getMEMBERSHIP();
				AsyncTaskAPI.CURRENT_WEBAPP_URL = paths.getWEBAPP();
			}
			
			// pointToDev is checked after the config paths, so it takes priority over them.
			if (MainActivity.pointToDev) {
				// for testing case
				// goto dev

				AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = AsyncTaskAPI.CLOUD_STORAGE_DEV_URL;
				AsyncTaskAPI.CURRENT_API_URL = AsyncTaskAPI.API_DEV_URL;
				AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = AsyncTaskAPI.MEMBERSHIP_API_DEV_URL;
				AsyncTaskAPI.CURRENT_WEBAPP_URL = AsyncTaskAPI.WEBAPP_DEV_URL;
			}

			// Device registration and the expiry check run only once config and the final URLs are
			// in place, because the renewal request reads CURRENT_MEMBERSHIP_API_URL.
			IMarkerApplication.regDeviceInfo(this, this);

			checkIfExpire();

		}else if (api.api
				.equals(AsyncTaskAPI.MEMBERSHIP_RENEW_TOEKN)) {
			try {
				
				String result = jObj.getString("Result");
				if (result.equalsIgnoreCase("SUCCESS")) {
					// Successfully
					SharedPreferences sharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(this);

					// Retrieving Previous Login User
					Gson gson = new Gson();
					String json = sharedPrefs.getString("loginUser", "");
					LoginUser loginUser = gson.fromJson(json, LoginUser.class);

					// need to encode
					String strToken = jObj.getString("Token");
					// The new token is encrypted with AES-256 under a 32-byte key built from the
					// device's unique ID. It is stored as the cipher object's IV followed by its
					// result.
					byte[] key32Byte = IMCryptoWrapper
							.get32BytesAsciiKey(DeviceUniqueID
									.getDeviceUniqueID(this));
					AESObject aesObj = AES256Cipher.encrypt(null, key32Byte,
							strToken.getBytes("US-ASCII"));

					loginUser.setToken(aesObj.getIv() + aesObj.getResult());
					
					// Saving the new expiry time resets the day count in checkIfExpire on the next
					// launch.
					loginUser.setExpiryDateTime(jObj.getString("ExpiryDateTime"));
					
					SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
					json = gson.toJson(loginUser);
					prefsEditor.putString("loginUser", json);
					prefsEditor.commit();
					
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}

		} else {


			// Any other api name lands here. The language comes from the IMarker preferences or,
			// if unset, from the device locale: Chinese in TW or HK gives zh-rTW, other Chinese
			// gives zh-rCN, and anything else gives EN.
			SharedPreferences prefs = getSharedPreferences("IMarker",
					MODE_PRIVATE);
			String language = prefs.getString("language", null);

			if (language == null) {
				String strDefaultLang = Locale.getDefault().getLanguage();
				String strDefaultCountry = Locale.getDefault().getCountry();
				if (strDefaultLang.contains("zh")) {
					if (strDefaultCountry.contains("TW")
							|| strDefaultCountry.contains("HK")) {
						language = "zh-rTW";
					} else {
						language = "zh-rCN";
					}
				} else {
					language = "EN";
				}
			}
			IMarkerApplication.changeLocale(this, language);
			
			// Users who have accepted the terms go to MainActivity; others go to TNCActivity.
			boolean bAgreeTNC = prefs.getBoolean("bAgreeTNC", false);

			if (!isGoingToOtherActivity) {
				if (bAgreeTNC) {
					Intent intent = new Intent(LoadingActivity.this,
							MainActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(LoadingActivity.this,
							TNCActivity.class);
					startActivity(intent);
				}
			}
			isGoingToOtherActivity = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Raises showNewFeature when no version is saved or the installed version is higher (saved
	 * 3.0, installed 3.1). It then saves the installed version and requests the config file for
	 * it.
	 */
	private void startGetConfig(String _appVersion)
	{

		//check is from another version --> new version, to show new feature
		String savedCurrentVersion = appSharedPrefs.getString("savedCurrentVersion", null);
		if(testReminder) {
			//for test
			savedCurrentVersion = "3.0";
		}

		if(savedCurrentVersion == null)
			showNewFeature = true;
		else if(savedCurrentVersion != null && Float.parseFloat(_appVersion) > Float.parseFloat(savedCurrentVersion))
			showNewFeature = true;

		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();						
		prefsEditor.putString("savedCurrentVersion", _appVersion);	
		prefsEditor.commit();
		
		// The api name is GET_CONFIG plus v, the version and /GetConfig.json, for example
		// v3.1/GetConfig.json, which is why returnResult matches it with contains.
		configTaskAPI = new AsyncTaskAPI(LoadingActivity.this,
				LoadingActivity.this, AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL,
				AsyncTaskAPI.GET_CONFIG + "v" + _appVersion + "/GetConfig.json",
				new HashMap<String, Object>());
		configTaskAPI.execute();
	}


}
