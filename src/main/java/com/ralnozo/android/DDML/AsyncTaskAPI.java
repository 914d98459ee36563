/*
 * Runs one HTTP request to baseUrl + api on a background thread, turns the reply into a JSONObject
 * and hands it to an AsyncTaskAPICallback, or shows an error dialog. The AsyncTask order is fixed.
 * onPreExecute shows the progress HUD. doInBackground runs preLoadList, openHttpConnection and
 * parseJSONFile, which leave the result in returnObject. onPostExecute then checks the reply's
 * result flag and dispatches. All instances share one static ProgressHUD and a static taskCount,
 * so the HUD is dismissed only after every constructed task has reached onPostExecute. The class
 * also holds the base URLs and endpoint paths that callers pass in as baseUrl and api.
 */
package com.ralnozo.android.DDML;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import opensource.ProgressHUD;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Also the cancel listener of the HUD it creates, so cancelling that HUD cancels the task that
 * created it.
 */
public class AsyncTaskAPI extends AsyncTask<Void, String, Void>
	implements DialogInterface.OnCancelListener {
	
	
	/*
	 * API CONFIG
	 */
	
	public static final String		API_DEV_URL						= 	"http://mobileapidev.vendor.example/"
																		;
	public static final String 		API_UAT_URL 					= 	"http://mobileapiuat.vendor.example/"
																		;
	public static final String 		API_PROD_URL 					= 	"http://mobileapi.vendor.example/"
																		;
		
	public static final String 		WEBAPP_DEV_URL 					= 	"http://webappdev.vendor.example/"
																		;
	public static final String 		WEBAPP_UAT_URL 					= 	"http://webappuat.vendor.example/"
																		;
	public static final String 		WEBAPP_PROD_URL 				= 	"http://webapp.vendor.example/"
																		;
		
	public static final String 		MEMBERSHIP_API_DEV_URL 			= 	"http://membershipdev.vendor.example/"
																		;
	public static final String 		MEMBERSHIP_API_UAT_URL 			= 	"https://membershipuat.vendor.example/"
																		;
	public static final String 		MEMBERSHIP_API_PROD_URL 		= 	"https://membership.vendor.example/"
																		;
	
	public static final String 		CLOUD_STORAGE_DEV_URL			=	"http://storage.vendor.example/apps/dev/"
																		;
	public static final String 		CLOUD_STORAGE_UAT_URL			=	"http://storage.vendor.example/apps/uat/"
																		;
	public static final String 		CLOUD_STORAGE_PROD_URL			=	"http://storage.vendor.example/apps/prod/"
																		;
		
	public static final String 		CLOUD_STORAGE_COMMON_URL		=	"http://storage.vendor.example/apps/Common/"
																		;
		
	/**
	 * Not assigned in this class; CreateAccountActivity reads CURRENT_MEMBERSHIP_API_URL to build
	 * the registration page address.
	 */
	public static String			CURRENT_API_URL;
	public static String 			CURRENT_WEBAPP_URL;
	public static String 			CURRENT_MEMBERSHIP_API_URL;
	public static String 			CURRENT_CLOUD_STORAGE_URL;
	
	/*
	 * CONTENT API
	 */
	public static final String 		CONTENT_HOME_INDEX 				= 	"_LCID_/Home/Index2"
																		;

	public static final String 		CONTENT_ARTICLE_LIST			= 	"_LCID_/Article/List2"
																		;

	public static final String 		CONTENT_CAMPAIGN_LIST 			= 	"_LCID_/Campaign/List2"
																		;

	public static final String 		CONTENT_MERCHANT_LIST 			= 	"_LCID_/Merchant/List2"
																		;
	
	public static final String 		DIRECTORY_SERVICES 				= 	"DirectoryService.ashx"
																		;
		
	public static final String 		CONTENT_GENERAL 				= 	"_LCID_/Home/List"
																		;

	
	public static final String		CONTENT_FAVOURITE_ARTICLES		=	"Api/_LCID_/MyFavourite/Articles.ashx"
																		;
	public static final String		CONTENT_FAVOURITE_NEWS			=	"Api/_LCID_/MyFavourite/News.ashx"
																		;
	public static final String		CONTENT_FAVOURITE_PRODUCTS		=	"Api/_LCID_/MyFavourite/Products.ashx"
																		;
	public static final String		CONTENT_FAVOURITE_MERCHANTS		=	"Api/_LCID_/MyFavourite/Merchants.ashx"
																		;
		
	public static final String		CHECK_INBOX						=	"My/CheckMail"
																		;
	public static final String 		GET_ARTICLE_BANNER 				= 	"GetBannerArticle.ashx"
																		;
	public static final String 		GET_CONFIG 						= 	"Android/AppConfig/"
																		;	
	/**
	 * Because this path contains ".json", openHttpConnection fetches it with a plain GET rather
	 * than a JSON POST, and GET_SERVER_TARGET goes the same way.
	 */
	public static final String 		VERSION_CHECK 					= 	"Android/GetVersionCheck.json"
																		; 
		
	public static final String 		GET_MENU_BANNER 				= 	"GetBannerMenu.ashx"
																		;
	public static final String 		UPDATE_UI_LANGUAGE 				= 	"UpdateUILanguageService.ashx"
																		;	
	public static final String 		STATISTICS 						= 	"UpdateStatisticService.ashx"
																		;
		
	public static final String 		PUSH_NOTIFICATION 				= 	"SendPushNotificationID.ashx"
																		;
	public static final String 		REGISTER_DEVICE_INFO 			= 	"SendDeviceInfo.ashx"
																		;	
	public static final String 		GET_PAGE_BY_QR 					= 	"GetPageByQR.ashx"
																		;
	public static final String 		GET_PAGE_BY_IMARKER 			= 	"GetPageByImarker.ashx"
																		;
	public static final String		GET_SERVER_TARGET				=	"Android/GetServerTarget.json" 	
																		;
	public static final String		MY_FAVOURITE_BAR				=	"Api/_LCID_/MyFavouriteBar.ashx"
																		;

	/*
	 * MEMBERSHIP API
	 */
	public static final String 		MEMBERSHIP_REQUEST_LOGIN 		= 	"Api/Login.ashx"
																		;
		
	public static final String 		MEMBERSHIP_REQUEST_FACEBOOK_LOGIN=	"Api/LoginByFB.ashx"
																		;
	
	public static final String 		MEMBERSHIP_REQUEST_WEIBO_LOGIN=	"Api/LoginByWeibo.ashx"
																		;
	
	
	public static final String 		MEMBERSHIP_REQUEST_LOGOUT 		= 	"Api/Logout.ashx"
																		;
	public static final String 		MEMBERSHIP_REQUEST_RESEND_ACTIVATE_MAIL  
																		= 	"Api/ResendActivation.ashx"
																		;

	public static final String 		MEMBERSHIP_REQUEST_RESET_PASSWORD 
																		= 	"Api/ForgotPassword.ashx"
																		;
		
	public static final String 		MEMBERSHIP_REGISTER				= 	"Registration.aspx"
																		;
	public static final String 		MEMBERSHIP_RENEW_TOEKN			= 	"Api/RenewToken.ashx"
																		;
	public static final String		MEMBERSHIP_ACTIVATION_VERIFY_PIN
																		=	"ActivationVerifyPin.aspx"
																		;
	public static final String		MEMBERSHIP_FORGET_PASSWORD_VERIFY_PIN
																		=	"ForgotPasswordVerifyPin.aspx"
																		;
	public static final String		MEMBERSHIP_SET_FAVOURITE
																		=	"Api/SetFavorite.ashx"
																		;
	public static final String		MEMBERSHIP_GET_FAVOURITE
																		=	"Api/GetFavorite.ashx"
																		;
	public static final String		MEMBERSHIP_MY_PROFILE
																		=	"MyProfile.aspx"
																		;																		
	public static final String		MEMBERSHIP_MY_MEMBERSHIPS
																		=	"MyMemberships.aspx"
																		;
	public static final String		LOG_SHARE_TO_SNS				=	"Api/LogShareToSNS.ashx"
																		;
		
	public static final String		MEMBERSHIP_ACTIVATION_VERIFY_PIN_PROCESS
																		=	"ActivationVerifyPinProcess.aspx"
																		;
	public static final String		MEMBERSHIP_FORGET_PASSWORD_VERIFY_PIN_PROCESS
																		=	"ForgotPasswordVerifyPinProcess.aspx"
																		;																	
			
	/**
	 * Static, so concurrent tasks share a single HUD; hideLoading sets it back to null, and the
	 * next showLoading then builds a fresh one.
	 */
	private static ProgressHUD mProgressHUD;
	/**
	 * May be null, in which case a successful result is only logged.
	 */
	AsyncTaskAPICallback callback;
	public String api;
	String baseUrl;
	boolean showProgress;
	
	/**
	 * Written by parseJSONFile on the background thread and read in onPostExecute; it stays null
	 * when there is no network, the request fails or the reply does not parse.
	 */
	JSONObject returnObject;
	/**
	 * Set only when the reply carries result false; the other failures show up as returnObject
	 * being null.
	 */
	boolean bError;
	/**
	 * Serialized with Gson as the POST body, and handed unchanged to the retry task built in
	 * showError.
	 */
	HashMap<String, ?> params;
	Context context;

	/**
	 * Splits a query string on "&" and then "=", keeping only the text before a second "=". For
	 * example, "a=1&b&a=3" gives {a:"3", b:""}: a name with no "=" maps to an empty value, and a
	 * repeated name keeps its last value.
	 */
	public static HashMap<String, String> getQueryMap(String query)  
	{  
	    String[] params = query.split("&");  
	    HashMap<String, String> map = new HashMap<String, String>();
	    for (String param : params)  
	    {  
	        String[] pair = param.split("=");
	        String name = pair[0];  
	        String value = pair.length > 1 ? pair[1] : "";  
	        map.put(name, value);  
	    }
	    return map;
	} 
	
	/**
	 * Incremented by both constructors and decremented in onPostExecute; hideLoading dismisses the
	 * shared HUD only when this reaches zero.
	 */
	static int taskCount = 0;
	
	/**
	 * Shows the HUD and error dialogs by default.
	 */
	public AsyncTaskAPI(Context context, AsyncTaskAPICallback callback, String baseUrl, String api, HashMap<String, ?> params) {
		this.context = context;
		this.callback = callback;
		this.api = api;
		this.baseUrl = baseUrl;
		this.params = params;
		this.showProgress = true;
		
		bError = false;
		taskCount++;
		
	}
	
	/**
	 * Passing false for showProgress stops this task from creating the HUD and suppresses every
	 * error dialog in showError.
	 */
	public AsyncTaskAPI(Context context, AsyncTaskAPICallback callback, String baseUrl, String api, HashMap<String, ?> params, boolean showProgress) {
		this.context = context;
		this.callback = callback;
		this.api = api;
		this.baseUrl = baseUrl;
		this.params = params;
		this.showProgress = showProgress;
		
		bError = false;
		taskCount++;
		
	}
	
	 /**
	  * Opens the response stream for strURL and picks the transport by the URL text. URLs
	  * containing ".json" use a GET with a 10-second connect timeout. Any other URL is sent as a
	  * JSON POST through HttpClient, with params as the body.
	  */
	 public InputStream openHttpConnection(String strURL) throws IOException{

		 InputStream inputStream = null;

		 if(strURL.contains(".json")){
			 URL url = new URL(strURL);
			 URLConnection urlConnection = url.openConnection();
			  
			 final int TIMEOUT_MILLISEC = 10000;  // = 10 seconds
			 urlConnection.setConnectTimeout(TIMEOUT_MILLISEC);
			 
			 inputStream = urlConnection.getInputStream();
		 }
		 else{
			 
			 try{
				 Log.d("checkConnectionTime", "Start Open Connection : " + strURL);
				 Log.d("download", "download: OpenHttpConnection" + strURL);
				 HttpClient httpclient;
				 HttpPost httpRequest = new HttpPost(strURL);
				 httpRequest.setHeader("Content-Type", "application/json");
				 httpRequest.setHeader("Accept", "application/json");
				 
				 // For Connection Timeout
				 HttpParams httpParameters = new BasicHttpParams();
				 // The 20-second connect timeout is set only on httpParameters, which go to the
				 // client; the HTTP/1.1 version and UTF-8 charset are set on httpParams, which go
				 // to the connection manager.
				 int timeoutConnection = 20000;
				 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				 
				 SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
				 
				 HttpParams httpParams = new BasicHttpParams();
				 HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				 HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
				 
				 SchemeRegistry registry = new SchemeRegistry();
				 // Registers the plain port 80 for http and the default SSL factory on port 443
				 // for https.
				 registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				 registry.register(new Scheme("https", sf, 443));
			 
				 ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);

				 httpclient = new DefaultHttpClient(ccm, httpParameters);
				
				 // For example, params {"id":"5"} serialize to {"id":"5"} and are sent as the
				 // body, whereas an empty map gives the two-character text and no body.
				 String holder = new Gson().toJson(params);

				 // "{}" means there is nothing to send
				 if(holder.length() > 2){

					 Log.d("encryptString", "encryptString" + " json length: " +  holder.length());
					 httpRequest.setEntity(new StringEntity(holder, "UTF-8"));
				 }

				 HttpResponse response = httpclient.execute(httpRequest);
				 HttpEntity httpEntity = response.getEntity();
				 // Buffers the response body in memory, and the stream returned to the caller
				 // reads from that buffer.
				 BufferedHttpEntity buf = new BufferedHttpEntity(httpEntity);
				 inputStream = buf.getContent();
				 Log.d("checkConnectionTime", "Finished Open Connection : " + strURL);
				 Log.d("download", "download OpenHttpConnection end");

			 }
			 catch(Exception ex){
				 Log.d("DEBUG", "OpenHttpConnection Error: " + ex.toString());
			 }
			 
		 }
		 
		return inputStream; 
	 }

	 @Override
	 protected void onPreExecute() {
		 
		 // Runs on the UI thread before doInBackground, so the HUD is up while the request runs.
		 showLoading();
	 }
	  
	 @Override
	 protected Void doInBackground(Void... params) {
	
		 preLoadList();
		 return null;
	 }

	 @Override
	 protected void onPostExecute(Void result) {
		 
		try{
			// With no network, returnObject is null and this line throws; the exception is only
			// logged, bError stays false, and the null check below then shows the error. A reply
			// without a "result" key also throws here, so it is passed to the callback as a
			// success.
			boolean bResult = returnObject.getBoolean("result");
			if(!bResult)
			{
				bError = true;	
				String returnMessage = returnObject.getString("message");
			}
		}catch(Exception ex){
			Log.d("DEBUG", "parseJSONFile Exception Error:" + ex.toString());	
		}
		 
		if(!bError){
			if(returnObject != null){ 
				
				if(callback != null){
					callback.returnResult(this, returnObject);
				}else{
					Log.d("AsyncTaskAPI", returnObject.toString());
				}
			}else{
				showError();
			}
		}else{ 
			showError();
		}
        
        // Decremented before hideLoading so that the last finishing task sees zero and dismisses
        // the HUD.
        taskCount--;
        hideLoading(); 
     }

	 protected void preLoadList(){
		 
	    try {
			// Makes a request only when an active network is connected; otherwise returnObject
			// stays null and onPostExecute reports an error.
			ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo i = conMgr.getActiveNetworkInfo();
			
			if( i != null && i.isConnected() ){

				String url = baseUrl + api;
				Log.d("DEBUG", "url:" + url);
				InputStream in = openHttpConnection(url);
				parseJSONFile(in);		
				in.close();
			}
		} catch (Exception e) {
			Log.d("DEBUG", "preLoadList Error: " + e.toString());
		}	 		 
	 }
	 

	/**
	 * Reads the whole stream as text and stores the parsed object in returnObject. A null stream
	 * or a parse failure is caught and logged, which leaves returnObject null.
	 */
	private void parseJSONFile(InputStream is) {
		 
	    try {
			if(is == null) {
				showError();
				throw new Exception();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder jsontext = new StringBuilder();
		
			String line = null;
		
			// Each line is re-joined with "\n", so the text keeps its line structure apart from
			// the original line endings.
			while((line=br.readLine())!=null){
				jsontext.append(line + "\n");
			}
			
			br.close();

			Log.d("DEBUG", "jsontext:" + jsontext);
			String jsontextResult = jsontext.toString();
			// The directory service reply is always parsed as JSON and skips the plain-text check
			// below.
			if(DIRECTORY_SERVICES.equals(this.api)){
				returnObject = new JSONObject(jsontext.toString());
			}
			// a plain-text reply is turned into {"result": true/false}
			else if(!jsontextResult.contains(":")){
				HashMap<String, Boolean> params = new HashMap<String, Boolean>();
				// For example, a body of "OK" becomes {"result":true}, and any other text without
				// a colon becomes {"result":false}.
				if(jsontextResult.contains("OK")){
					
					params.put("result", true);
					returnObject = new JSONObject(params);
				}
				else{
					params.put("result", false);
					returnObject = new JSONObject(params);
				}
			}	 
			else{
				returnObject = new JSONObject(jsontext.toString());
			}
			
	    } catch (Exception e) {
			Log.d("DEBUG", "parseJSONFile Exception Error:" + e.toString());
		}
	}
	 
	/**
	 * Re-shows an existing hidden HUD whatever this task's showProgress is; a new HUD is created
	 * only when none exists and showProgress is true.
	 */
	public void showLoading(){
		if(mProgressHUD != null && !mProgressHUD.isShowing()){
			mProgressHUD.show();
		}
		else if(mProgressHUD == null && showProgress){
			mProgressHUD = ProgressHUD.show(context, "", true,false, this);
		}
	}
	
	

	/**
	 * Keeps the HUD while any task is still counted; at zero it dismisses the HUD and clears the
	 * field.
	 */
	public void hideLoading(){
		Log.d("AsyncTaskAPI", "task count: " + taskCount);
		if(mProgressHUD != null && mProgressHUD.isShowing() && taskCount==0)
		{
			mProgressHUD.dismiss(); 
			mProgressHUD = null;
		}
	} 
	 	 
	 /**
	  * Shows nothing when showProgress is false or when the context is neither a LoadingActivity
	  * nor a MainActivity.
	  */
	 private void showError(){	 
		
		 if(showProgress){
			 // On the loading screen, Close ends the app process and Retry starts a new
			 // LoadingActivity.
			 if(context instanceof LoadingActivity ){
					
					IMarkerApplication.alert(
							context,
							context.getResources().getString(R.string.server_error_title), 
							context.getResources().getString(R.string.server_error),
							context.getResources().getString(R.string.close),
							context.getResources().getString(R.string.retry),
							 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
									android.os.Process.killProcess(android.os.Process.myPid());
							}
						},
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								Intent intent = new Intent(context, LoadingActivity.class);
								context.startActivity(intent);
							}
						}).show();
				} 
			 

				// Inside the main screen, Cancel just closes the dialog, while Retry runs the same
				// request again.
				if(context instanceof MainActivity)
				{
					Log.d("AsyncTask error", api);

					String errorMsg = context.getResources().getString(R.string.server_error);
	 
					IMarkerApplication.alert(
							context, 
							context.getResources().getString(R.string.server_error_title), 
							errorMsg,
							context.getResources().getString(R.string.cancel),
							context.getResources().getString(R.string.retry), 
							
						new DialogInterface.OnClickListener() {
		
							@Override
							public void onClick(DialogInterface dialog, int which) {
								hideLoading();
								dialog.dismiss();
							}
						},
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								hideLoading();
								// The retry uses the five-argument constructor, so it always has
								// showProgress true whatever the failed task had.
								new AsyncTaskAPI(context, callback, baseUrl, api, params).execute();
							}
						}).show();
				}
			 
		 }
	 }
    
    /**
     * Called when the HUD this task created is cancelled; it cancels the task with interruption
     * and dismisses the shared HUD.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        this.cancel(true);
        mProgressHUD.dismiss();
    } 
}
