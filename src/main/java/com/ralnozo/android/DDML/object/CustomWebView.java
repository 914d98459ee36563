/*
 * Turns page navigation into native behaviour: URLs containing "REQUEST::" are consumed and mapped
 * to actions such as starting activities, showing alerts, dialling, downloading or storing a
 * login, and every other URL is loaded normally. loadUrl is the entry point: it rewrites validated
 * URLs with tag replacement and an appended query string, then lets checkIsCallback decide whether
 * the page loads at all. checkIsCallback drops repeats through checkIsSameRequest, which keeps the
 * path prefix of the last request in currentRequest and clears it from a three-second timer
 * thread. Parameters after each marker are parsed by getQueryMap. Downloads run in AsyncTasks that
 * write to the public Downloads folder, and the document task then offers the file as an email
 * attachment through the static currentFile.
 */
package com.ralnozo.android.DDML.object;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnozo.android.DDML.BrowserActivity;
import com.ralnozo.android.DDML.CreateAccountActivity;
import com.ralnozo.android.DDML.IMWebViewClient;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.LoginActivity;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;
import com.ralnozo.android.DDML.TNCActivity;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.google.gson.Gson;
import com.google.zxing.client.android.CaptureActivity;
import com.imarker.encrypt.AES256Cipher;
import com.imarker.encrypt.AESObject;
import com.imarker.encrypt.IMCryptoWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import opensource.DeviceUniqueID;
import opensource.ProgressHUD;

public class CustomWebView extends WebView {
	
	private static final String TAG = "CustomWebView"; 
	/**
	 * Every REQUEST branch uses this to start activities and show dialogs, so it has to be set, by
	 * a constructor or setActivity, before a REQUEST URL arrives.
	 */
	private Activity activity;
	/**
	 * Receives share info, unknown REQUEST URLs (checkGotoNative), logout and the progress HUD of
	 * document downloads.
	 */
	private CustomFragment fragment;
	/**
	 * Path prefix of the most recent REQUEST URL; empty means no request was seen within the last
	 * three seconds.
	 */
	private String currentRequest = "";
	private boolean isSameRequest = false;
	/**
	 * The pending three-second timer; replaced on each request so only the newest timer clears
	 * currentRequest.
	 */
	private Thread thread;
	/**
	 * Each constructor keeps the context as the activity only when it is an Activity; otherwise
	 * activity stays null until setActivity is called.
	 */
	public CustomWebView(Context context) {
		super(context);
		if(context instanceof Activity){
			activity = (Activity) context;
		}
		
	}
	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(context instanceof Activity){
			activity = (Activity) context;
		}
	}
	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(context instanceof Activity){
			activity = (Activity) context;
		}
	}
	public void setActivity(Activity act){
		activity = act;
	}
	public void setFragment(CustomFragment frag){
		fragment = frag;
	}
	
	/**
	 * Set once in destroy; afterwards loadUrl and stopLoading do nothing.
	 */
	public boolean isDestroyed = false;
	
	@Override
	public void destroy() {
		isDestroyed = true;
		// Goes through loadUrlWithoutParams because the overridden loadUrl ignores calls once
		// isDestroyed is set.
		loadUrlWithoutParams("about:blank");
		IMWebViewClient.hideLoading();

		Log.d(TAG, "Destroyed");
		super.destroy();
		
	}
	
	@Override
	public void stopLoading() {
		if(!isDestroyed)
			super.stopLoading();
	}

	@Override
	public void loadUrl(String url) {
		// Only URLs accepted by MainActivity.validateUrlPath get tag replacement and the query
		// string. Non-javascript URLs clear the duplicate record first, so on this path only
		// javascript: URLs can be treated as repeats. A URL consumed by checkIsCallback never
		// reaches super.loadUrl.
		if(!isDestroyed){
			if(MainActivity.validateUrlPath(url)){
				url = IMarkerConfig.replaceTag(url);
				url = addQueryString(url);
			}

			if(!url.contains("javascript:"))
				resetRequest();

			if(!checkIsCallback(url))
				super.loadUrl(url);
		}
	}
	
	/**
	 * Loads the URL as given, with no rewriting, no REQUEST handling and no isDestroyed check.
	 */
	public void loadUrlWithoutParams(String url){
		super.loadUrl(url);
	}

	public void loadUrlWithCallback(String url,String callbackSuccess,String callbackFail){
		// Always appends with "?", so the URL is expected to have no query yet. For example
		// "page.html" with callbackSuccess "a b" becomes
		// "page.html?callbackSuccess=a+b&callbackFail=…". If encoding fails, the URL is loaded
		// unchanged.
		try {
			url += "?callbackSuccess="+URLEncoder.encode(callbackSuccess, "UTF-8")+"&callbackFail="+URLEncoder.encode(callbackFail, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.loadUrl(url);
	}

	private String addQueryString(String url){
		Uri uri = Uri.parse(url);
		String queryString = uri.getEncodedQuery();
		if(!url.startsWith("file:///")) {
			if (queryString == null) {
				url += ((IMarkerApplication) IMarkerApplication.getContext()).loadUrlQueryString(false);
			} else {
				url += ((IMarkerApplication) IMarkerApplication.getContext()).loadUrlQueryString(true);
			}
		}
		return url;
	}
	
	// A request to the same path as the previous one within 3 seconds counts as a duplicate
	private boolean checkIsSameRequest(String url){
		if(url != null && url.contains("/")){
			
			String request = "";
			String[] array = url.split("/");
			for(int i=0;i<array.length-1;i++){
				request += array[i]+"/";
			}
			
			if(request != null && request.equalsIgnoreCase(currentRequest)){
				isSameRequest = true;
			}
			else{
				isSameRequest = false;
			}
			
			// Interrupting the old timer makes it return before it clears currentRequest, so the
			// three-second window restarts from the newest request.
			if(thread != null){
				thread.interrupt();
				thread = null;
			}
			
			thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					currentRequest = "";
				}
			});
			thread.start();
			
			Log.d("haha", "haha request:"+ request+" currentRequest:"+currentRequest+" isSame:"+isSameRequest);
			currentRequest = request;
		}
		
		// For a null URL or one without '/', the previous result is returned unchanged.
		return isSameRequest;
	}
	
	public void resetRequest(){
		currentRequest = "";
	}

	/**
	 * Returns true for every URL containing "REQUEST::", even a suppressed duplicate, so such URLs
	 * never load in the page. Branches are tested with contains in order, which is why
	 * MAILTO_WITH_ATTACHMENT is tested before MAILTO, a substring of it.
	 */
	public boolean checkIsCallback(String url){
		this.destroyDrawingCache();
		boolean isCallback = false;

		Intent intent;
		
		if(url.contains("REQUEST::")){
			isCallback=true;
			
			if(!checkIsSameRequest(url)){
				if(url.contains("REQUEST::REGISTER")){
					intent = new Intent(activity,CreateAccountActivity.class);
					activity.startActivity(intent);
				}else if(url.contains("REQUEST::LOGIN")){
					MainActivity.loginCallback = url.split("\\??"+"REQUEST::LOGIN"+"\\??")[0];
					intent = new Intent(activity,LoginActivity.class);
					activity.startActivityForResult(intent,MainActivity.LOGIN_ACTIVITY);
				}else if(url.contains("REQUEST::FORCE_LOGIN")){
					
					// Index 1 is the text after the marker, so this branch and the ones below
					// expect parameters to follow it.
					HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::FORCE_LOGIN\\??")[1]);
					String token = urlMap.get("Token");
					
					String deviceId = DeviceUniqueID.getDeviceUniqueID(activity);
					byte[] bDeviceID = IMCryptoWrapper.get32BytesAsciiKey(deviceId);
					try {
						// The current activity is finished before the token is encrypted, so it
						// closes even if encryption throws and nothing gets saved.
						activity.finish();
						
						// The token's ASCII bytes are encrypted with a 32-byte key derived from
						// the device ID, and the stored token is the IV concatenated with the
						// result.
						AESObject aesObject =  AES256Cipher.encrypt(null,bDeviceID,token.getBytes("US-ASCII"));
						
						LoginUser loginUser = new LoginUser();
						loginUser.setUserId(urlMap.get("UserID"));
						loginUser.setUserName(urlMap.get("Username"));
						loginUser.setToken(aesObject.getIv()+aesObject.getResult());
						loginUser.setExpiryDateTime(urlMap.get("ExpiryTime"));
						loginUser.setLoginType(1);
						
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
						final SharedPreferences.Editor prefsEditor = prefs.edit();
						//手动将对象转换为Json，也可以用拼接字符串实现
						Gson gson = new Gson();
						String json = gson.toJson(loginUser);
						prefsEditor.putString("loginUser", json);
						// commit writes synchronously, so the saved user is in preferences before
						// MainActivity starts.
						prefsEditor.commit();
						
						
						intent = new Intent(activity,MainActivity.class);
						activity.startActivity(intent);
						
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
					
					
				}
				else if(url.contains("REQUEST::SCAN")){
					if(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
						HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::SCAN\\??")[1]);
						// The callback name is kept in a static field so it can be read when the
						// scanner result comes back.
						MainActivity.scanCallback = urlMap.get("callback");
						
						intent = new Intent(activity,CaptureActivity.class);
						activity.startActivityForResult(intent, MainActivity.SCAN_ACTIVITY_FROM_WEBVIEW);
					}
					else{
						IMarkerApplication.alert(activity, null, activity.getResources().getString(R.string.device_no_camera), activity.getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();
							}
						}, null).show();
					}
				}
				else if(url.contains("REQUEST::STATISTIC")){
					// statistic requests are consumed without any action
				}
				else if(url.contains("REQUEST::ALERT")){
					HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::ALERT\\??")[1]);
					
					if(urlMap.get("message") != null){
						IMarkerApplication.alert(activity, null, urlMap.get("message"), activity.getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();
							}
						}, null).show();
					}
				}
				else if(url.contains("REQUEST::OPEN_IN_BLANK")){
					HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::OPEN_IN_BLANK\\??")[1]);
					if(urlMap.get("target") != null){
						String targetUrl = urlMap.get("target");
						if(!targetUrl.contains("http://") && !targetUrl.contains("https://")){
							targetUrl ="http://"+targetUrl;
						}
						
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
						activity.startActivity(i);
					}
				}
				else if(url.contains("REQUEST::TEL")){
					TelephonyManager telephonyManager =
					        (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
					
					// Devices without telephony get a toast; the others open the dialer with the
					// number filled in, since ACTION_DIAL does not place the call.
					int phoneType = telephonyManager.getPhoneType();
					switch (phoneType) {
					case TelephonyManager.PHONE_TYPE_NONE:
						Toast.makeText(activity, activity.getString(R.string.no_phone), Toast.LENGTH_LONG).show();
						break;
					default:
						HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::TEL\\??")[1]);
						String targetUrl = "tel:"+urlMap.get("target");
						
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse(targetUrl));
						activity.startActivity(callIntent);
						break;
					}

				}
				else if(url.contains("REQUEST::DOWNLOAD_PHOTO")){
					HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::DOWNLOAD_PHOTO\\??")[1]);
					if(urlMap.get("target") != null){
						String targetUrl = urlMap.get("target");
						if(!targetUrl.contains("http://") && !targetUrl.contains("https://")){
							targetUrl ="http://"+targetUrl;
						}

						// Runs off the main thread; for photos nothing happens after the file is
						// saved.
						new DownloadImageTask().execute(targetUrl);
					}
				}
				else if(url.contains("REQUEST::MAILTO_WITH_ATTACHMENT")){
					HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::MAILTO_WITH_ATTACHMENT\\??")[1]);
					// The map is handed over before execute because onPostExecute reads the email
					// fields from it, and the "attachment" parameter is the URL to download.
					DownloadDocumentTask downloadDocumentTask = new DownloadDocumentTask();
					downloadDocumentTask.setUrlMap(urlMap);
					downloadDocumentTask.execute(urlMap.get("attachment"));
				}
				else if(url.contains("REQUEST::MAILTO")){
					HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::MAILTO\\??")[1]);
					
					// ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; only
					// the recipient comes from the request.
					Intent email = new Intent(Intent.ACTION_SENDTO);
					email.setData(Uri.parse("mailto:"));
					email.putExtra(Intent.EXTRA_EMAIL, new String[]{urlMap.get("target")});
					email.putExtra(Intent.EXTRA_SUBJECT, "i-marker Title");
					email.putExtra(Intent.EXTRA_TEXT, "Testing");
					
					activity.startActivity(email);
				}
				else if(url.contains("REQUEST::PLAY_VIDEO")){
					HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::PLAY_VIDEO\\??")[1]);

					Intent playVideo = new Intent(Intent.ACTION_VIEW);
					// The MIME type is always video/mp4, whatever the target is.
					playVideo.setDataAndType(Uri.parse(urlMap.get("target")),"video/mp4");
					activity.startActivity(playVideo);
				}else if(url.contains("REQUEST::TERMS")){
					intent = new Intent(activity,TNCActivity.class);
					intent.putExtra("haveAgreeButton", false);
					activity.startActivity(intent);
				}else if(url.contains("REQUEST::LOGOUT")){
					IMarkerApplication.logout(activity,fragment);
				}else if(url.contains("REQUEST::SETNODEINFO")){
					HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::SETNODEINFO\\??")[1]);

					if(fragment != null){
						fragment.setShareInfo(urlMap);
					}
				}else if(url.contains("REQUEST::HOWTOUSE")){
					if(activity instanceof MainActivity){
						((MainActivity)activity).showMainTutorial(true);
					}
				}else if(url.contains("REQUEST::FULLSCREENWEBVIEW")){
					// Turning every '?' into '&' makes a '?' inside the parameters act as a
					// separator too, so "target=x?callbackSuccess=s" yields both target and
					// callbackSuccess.
					HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::FULLSCREENWEBVIEW\\??")[1].replace("?", "&"));
					String targetUrl = urlMap.get("target");
					String callbackSuccess = urlMap.get("callbackSuccess");
					String callbackFail = urlMap.get("callbackFail");

					intent = new Intent(activity,BrowserActivity.class);
					intent.putExtra("target", targetUrl);
					intent.putExtra("callbackSuccess", callbackSuccess);
					intent.putExtra("callbackFail", callbackFail);
					activity.startActivityForResult(intent,BrowserActivity.FULLSCREEN_WEB);
				}
				else if(url.contains("REQUEST::GOTO_IMARKER")){
					HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::GOTO_IMARKER\\??")[1]);
					if(urlMap.get("target") != null){
						String encrypted_imarker = urlMap.get("target");

						if(MainActivity.activity != null){
							MainActivity.activity.openImarkerTag(encrypted_imarker);
						}
					}
				}
				else{
					// Unmatched markers get the push check first and are then handed to the
					// fragment, so the fragment has to be set for them.
					checkIsPushRequest(url);
					
					fragment.checkGotoNative(url);
				}	
			}
			else{
				// Duplicates still go through the push check.
				checkIsPushRequest(url);
			}
		}
		return isCallback;
	}

	/**
	 * Needs both action and target; the action is matched ignoring case, and unknown actions are
	 * ignored. "url" goes back through loadUrl, so the target is rewritten and may itself be a
	 * REQUEST URL.
	 */
	public void checkIsPushRequest(String url){
		if(url.contains("REQUEST::PUSH")){
			HashMap<String, String> urlMap = CustomWebView.getQueryMap(url.split("REQUEST::PUSH\\??")[1]);
			final String action = urlMap.get("action");
			if(action != null && urlMap.get("target") != null){
				String target = urlMap.get("target");
				if(action.equalsIgnoreCase("alert")){
					IMarkerApplication.alert(activity, null, target, activity.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					} ,null).show();
				}
				else{
					if(action.equalsIgnoreCase("url")){
						this.loadUrl(target);
					}
					else if(action.equalsIgnoreCase("pop_url")){
						Intent intent = new Intent(activity,BrowserActivity.class);
						intent.putExtra("target", target);
						activity.startActivityForResult(intent,BrowserActivity.FULLSCREEN_WEB);
					}
					else if(action.equalsIgnoreCase("scan")){
						MainActivity.activity.scanQRString(target);
					}
					
				}

			}

		}
	}
	
	/**
	 * Pieces with no '=' or an empty value ("x=") are skipped, later duplicate names replace
	 * earlier ones, and extra '=' signs are re-joined, so "k=a=b" maps k to "a=b". Decoding also
	 * turns '+' into a space. Returns null only if UTF-8 decoding is unsupported.
	 */
	public static HashMap<String, String> getQueryMap(String query){
		try {
			String[] params = query.split("&");
			HashMap<String, String> map = new HashMap<String, String>();
			for (String param : params)
			{
				String[] element = param.split("=");
				if(element.length >= 2){
					String name = URLDecoder.decode(element[0],"UTF-8");
					String value = element[1];
					for(int i=2;i<element.length;i++){
						value = value + "=" + element[i];
					}
					map.put(name, URLDecoder.decode(value,"UTF-8"));
				}
			}
			return map;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Downloads the attachment exactly like the photo task, then offers it by email; setUrlMap has
	 * to be called before execute.
	 */
	private class DownloadDocumentTask extends DownloadImageTask{
		HashMap<String, String> urlMap;
		public void setUrlMap(HashMap<String, String> urlMap){
			this.urlMap = urlMap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(fragment != null && activity != null){
				fragment.mProgressHUD = ProgressHUD.show(activity,"", true, false, null);
			}
		}

		@Override
		protected void onPostExecute(InputStream inputStream) {

			if(fragment != null && fragment.mProgressHUD != null && fragment.mProgressHUD.isShowing()){
				fragment.mProgressHUD.dismiss();
			}

			Intent emailIntent = new Intent(Intent.ACTION_SEND,  Uri.parse("mailto:"));
			
			// The "email" parameter becomes the message body and "subject" the subject.
			if(urlMap.containsKey("email")){
				emailIntent.putExtra(Intent.EXTRA_TEXT, urlMap.get("email"));
			}

			if(urlMap.containsKey("subject")){
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, urlMap.get("subject"));
			}
			
			emailIntent.setType("message/rfc822");
			// fileName stays null when the connection could not be opened, and then no email is
			// offered.
			if(fileName == null){
				return;
			}
			final File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// Rebuilds the same path that doInBackground wrote to; the email is offered only if
			// that file exists and can be read.
			currentFile = new File(root, fileName);
			
			if(currentFile.exists() && currentFile.canRead()){ 
				
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(currentFile));
				
				try{
					activity.startActivityForResult(emailIntent, MainActivity.DOWNLOAD_DOCUMENT);
				}catch(ActivityNotFoundException e){
					// When no app can send the email, the downloaded file is deleted and the
					// shared reference cleared before the toast is shown.
					currentFile.delete();
					currentFile = null;

					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity,activity.getString(R.string.share_email_error),Toast.LENGTH_SHORT).show();						
						} 
					});
				}
			}
			
		}
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, InputStream> {
		
		protected String fileName;
		
		
		protected InputStream doInBackground(String... url) {
			InputStream input = null;

			try {
				URL imageUrl = new URL(url[0].replaceAll(" ", "%20"));
				input = imageUrl.openStream();
				
				String[] pathArray = url[0].split("/");
				
				File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				fileName = pathArray[pathArray.length-1].replace(" ", "_");
				
				
				OutputStream output = new FileOutputStream(new File(root,fileName));
				try {
				    byte[] buffer = new byte[1024];
				    int bytesRead = 0;
				    // read returns -1 at the end of the stream, so the loop copies 1024-byte
				    // chunks until then.
				    while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
				        output.write(buffer, 0, bytesRead);
				    }
				} finally {
				    output.close();
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}

			return input;
		}
	}
	
	/**
	 * Static and shared across instances: the file last offered as an email attachment, set to
	 * null when sending failed.
	 */
	public static File currentFile;
}
