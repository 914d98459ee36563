/*
 * Process-wide application object that also holds static helpers for the rest of the app. onCreate
 * stores the instance for getContext, starts the image loader and opens the database. The static
 * config decides what isTrustDomain accepts and whether checkConfig lets an activity continue.
 * changeLocale saves the chosen language in the "IMarker" preferences, and changeReadableLanguage
 * reads it back for the device, push and URL parameters. logout and loadUrlQueryString both read
 * the signed-in user as Gson JSON stored under "loginUser" in the default preferences.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.TextView;

import com.ralnozo.android.DDML.object.IMarkerConfig;
import com.ralnozo.android.DDML.object.LoginUser;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import opensource.DBAdapter;
import opensource.DeviceUniqueID;
import opensource.UTCTime;

public class IMarkerApplication extends Application {
	public static final String API_VERSION = "3";
	public static final String APP_VERSION = "3.2";
	
    /**
     * Set in onCreate, so getContext returns null until the application object has been created.
     */
    private static IMarkerApplication context;
    boolean isLogin;
    public static IMarkerConfig config = null;
    public static int bgColor = 0x190034;
    
    public static Context getContext() {
        return context;
    }
    
    public void onCreate() {
        super.onCreate();
        context = this;
        
        // init must come before the two cache clears, and both caches are emptied at every process
        // start.
        ImageLoaderConfiguration ilconfig = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).build();
                ImageLoader.getInstance().init(ilconfig);
                ImageLoader.getInstance().clearDiscCache();
                ImageLoader.getInstance().clearMemoryCache();
                try {
        			// createDataBase must run before openDataBase; if it throws, openDataBase is
        			// skipped and startup still goes on, with the error only printed.
        			DBAdapter.getDBAdapterInstance(this).createDataBase();
        			DBAdapter.getDBAdapterInstance(this).openDataBase();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
    }
    
    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks; on an IOException the text read so far
     * is returned rather than an error.
     */
    public static String convertStreamToString(InputStream is) {
		Writer writer = new StringWriter();

	    char[] buffer = new char[1024];
	    try {
	        Reader reader = new BufferedReader(
	                new InputStreamReader(is, "UTF-8"));
	        int n;
	        while ((n = reader.read(buffer)) != -1) {
	            writer.write(buffer, 0, n);
	        }
	        reader.close();
	    }catch(EOFException ex)
		 {
		  Log.d("tag", ex.toString());
		 }catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    // Runs whether or not reading failed, so the caller's stream is closed in every case.
	    try{
	        is.close();
	        writer.close();
	    }catch(EOFException ex)
		 {
		  Log.d("tag", ex.toString());
		 }catch (IOException e) 
	    {
	        e.printStackTrace();
	    }
	    return writer.toString();
	}
    
    public static void showAlert(String message,Context context)
    {
        // builder.show() creates and displays the dialog first, which is needed before
        // findViewById can find the message TextView to center it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        builder.setMessage(message)
        .setPositiveButton("??????", null);
        AlertDialog alert = builder.show();
        TextView messageText = (TextView)alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER); 
        
        alert.show();
    }
    
    /**
     * Compares dot-separated numeric parts and returns negative, zero or positive; "3.10" vs "3.2"
     * gives positive (10 > 2), "3.2" vs "3.2.0" gives negative; a non-numeric part throws
     * NumberFormatException.
     */
    public static int compareVersions(String ver1, String ver2) {
    	String[] vals1 = ver1.split("\\.");        
    	String[] vals2 = ver2.split("\\.");

    	// set index to first non-equal ordinal or length of shortest version string
    	int i = 0;
    	int res = 0;
    	int minLen = Math.min(vals1.length, vals2.length);
    	while (i < minLen) {
    	   res = new Integer(vals1[i]).compareTo(Integer.parseInt(vals2[i]));
    	   if(res != 0) {
    	     return res;
    	   }
    	   i++;
    	}            
    	// Equal leading parts: the version with more parts is the higher one.
    	return Integer.compare(vals1.length, vals2.length);        
    }
    
    
    /**
     * Divides the bitmap's pixel size by the density factor so the other overload, which
     * multiplies back, ends near the original size; e.g. 301 px at high density becomes
     * (int)(301/1.5)=200, then 200*1.5=300.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int color, int pixels) {
		int wid = input.getWidth();
		int hid = input.getHeight();
		float density = 1;

		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;		
		     
		  // set some default to be safe        

		  switch(densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
			  density =  0.75f;
			  break;
			case DisplayMetrics.DENSITY_MEDIUM:
			  density =  1;
			  break;
			case DisplayMetrics.DENSITY_HIGH:
			  density =  1.5f;
			  break;
			case DisplayMetrics.DENSITY_XHIGH:
			// Extra-high and every unlisted densityDpi, including higher ones, fall to a factor of
			// 2.
			default:
			  density =  2;
			  break;	  
		  }
		 
		 
		hid = (int) (hid / density) ;
		wid = (int) (wid / density);
		
		return getRoundedCornerBitmap(context, input, color, pixels,wid,hid);
	}
    
	/**
	 * wid, hid and pixels are density-independent sizes that are all scaled by the same factor as
	 * the overload above.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int color, int pixels ,int wid, int hid) {
		Log.d("hehe", "hehe: width:" + input.getWidth()  + " height:" + input.getHeight());	
		int w ;
		int h ;
		float density = 1;
		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;		
		     
		  // set some default to be safe        

		  switch(densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
			  density =  0.75f;
			  break;
			case DisplayMetrics.DENSITY_MEDIUM:
			  density =  1;
			  break;
			case DisplayMetrics.DENSITY_HIGH:
			  density =  1.5f;
			  break;
			case DisplayMetrics.DENSITY_XHIGH:
			default:
			  density =  2;
			  break;	  
		  }
		 
		 
		pixels = (int)(pixels * density);
		w =  (int)(wid * density) ;
		h =  (int)(hid * density) ;
		Bitmap scaleBitmap = Bitmap.createScaledBitmap(input, w, h, true);
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// Starts fully transparent so the corners outside the rounded rectangle stay clear.
		canvas.drawARGB(0, 0, 0, 0);    
		paint.setColor(color);             
		// The rectangle acts as a mask: under SRC_IN only its alpha matters, so the RGB of color
		// never shows in the output.
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));    
		canvas.drawBitmap(scaleBitmap, rect, rect, paint);
		return output;
	}
	
	/**
	 * A tag like "zh-rCN" splits to "zh" and "rCN", and substring(1) drops the first char to give
	 * region "CN"; null or empty falls back to the default locale.
	 */
	public static void changeLocale(Activity activity, String locStr)
	{
	    Resources res = activity.getResources();
	    
	    // Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		if (locStr != null && locStr.length() != 0)
		{
			if (locStr.indexOf('-') != -1)
			{
				String[] arr = locStr.split("-");
				conf.locale = new Locale(arr[0],  arr[1].substring(1));
			}
			else
				conf.locale = new Locale(locStr); 
		}
		else
			conf.locale = Locale.getDefault();

		res.updateConfiguration(conf, dm);
	    
	    // Stores locStr as given, null included, where changeReadableLanguage reads it.
	    SharedPreferences options = activity.getSharedPreferences("IMarker", Context.MODE_PRIVATE);
	    SharedPreferences.Editor ed = options.edit();
	    ed.putString("language", locStr);
	    ed.commit();
	}
	
	public static String changeReadableLanguage(Context context)
	{
		String LCID = null;
        SharedPreferences options = context.getSharedPreferences("IMarker", Context.MODE_PRIVATE);
        // Defaults to "EN" when no language was saved, which lands in the "en-US" branch.
        LCID = options.getString("language", "EN");
        
        // Case-insensitive; only the two Chinese resource tags are mapped, anything else becomes
        // "en-US".
        if(LCID.equalsIgnoreCase("zh-rCN"))
        	LCID = "zh-CN";
        else if(LCID.equalsIgnoreCase("zh-rTW"))
        	LCID = "zh-HK";
        else
        	LCID = "en-US";
        
        return LCID;
	}
	
	/**
	 * context must be an Activity because it is cast for the window manager; the request is sent
	 * asynchronously through callback.
	 */
	public static void regDeviceInfo(Context context,AsyncTaskAPICallback callback)
	{
		String firstOpeningTime = null;
        SharedPreferences options = context.getSharedPreferences("IMarker", Context.MODE_PRIVATE);
        firstOpeningTime = options.getString("firstOpeningTime", null);
        
        // With no saved first-opening time, the current UTC time is sent instead.
        if(firstOpeningTime == null){
        	firstOpeningTime = UTCTime.GetUTCdatetimeAsString();
        }
        
        String deviceLocalTime = UTCTime.GetUTCdatetimeAsString();
        String screenSize = null;
        // Display.getSize exists from API 13, so older versions use the deprecated width and
        // height getters.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
        	Display display = ((Activity)context).getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth();  // deprecated
			int height = display.getHeight(); // deprecated
			screenSize = width + "x" + height;
        }
        else{
        	Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;	
			screenSize = width + "x" + height;
        }
        
        
        
        String udid = DeviceUniqueID.getDeviceUniqueID(context);
        
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("APIVersion", API_VERSION);
        map.put("AppUILanguage", IMarkerApplication.changeReadableLanguage(context));
        map.put("ScreenSize", screenSize);
        map.put("DeviceModelName", android.os.Build.MODEL);
        map.put("OSName", "Android");
        
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			map.put("AppVersion", pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Falls back to the constant when the package lookup fails.
			map.put("AppVersion", APP_VERSION);
		}
        
        map.put("OSVersion", android.os.Build.VERSION.RELEASE);
        map.put("DeviceLocalTime", deviceLocalTime);
        map.put("DeviceID", udid);
        map.put("FirstOpeningTime", firstOpeningTime);
        
        if(MainActivity.pointToDev){
        	new AsyncTaskAPI(context, callback, AsyncTaskAPI.CURRENT_API_URL, AsyncTaskAPI.REGISTER_DEVICE_INFO, map, false).execute();
        }
        else{
        	new AsyncTaskAPI(context, callback, AsyncTaskAPI.CURRENT_API_URL, AsyncTaskAPI.REGISTER_DEVICE_INFO, map, false).execute();
        }
	}
	
	public static void regPush(Context context,AsyncTaskAPICallback callback,String pushId)
	{
        String udid = DeviceUniqueID.getDeviceUniqueID(context);
        HashMap<String,String> map = new HashMap<String,String>();
		
        // This request uses the key "Version", while the device registration uses "APIVersion".
        map.put("Version", API_VERSION);
        map.put("DeviceID", udid);
        map.put("PushID", pushId);
        map.put("LCID", changeReadableLanguage(context));
        
        if(MainActivity.pointToDev){
        	new AsyncTaskAPI(context, callback, AsyncTaskAPI.CURRENT_API_URL, AsyncTaskAPI.PUSH_NOTIFICATION, map, false).execute();
        }
        else{
        	new AsyncTaskAPI(context, callback, AsyncTaskAPI.CURRENT_API_URL, AsyncTaskAPI.PUSH_NOTIFICATION, map, false).execute();
        }
	}
	
	public static void logout(Context context,AsyncTaskAPICallback callback)
	{
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    	Gson gson = new Gson();
		
    	String json = appSharedPrefs.getString("loginUser", "");
    	// Gson returns null for the empty default string, so with no saved user no request is
    	// made.
    	LoginUser user = gson.fromJson(json, LoginUser.class);
    	
    	if(user != null)
    	{
    		HashMap<String,Object> params = new HashMap<String,Object>();
            params.put("APIVersion", API_VERSION);
            params.put("UserID", user.getUserId());
            params.put("eToken", user.getToken());
            
            new AsyncTaskAPI(context, callback, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, AsyncTaskAPI.MEMBERSHIP_REQUEST_LOGOUT, params).execute();
    	}
    	else
    	{
    		Log.d("i-marker", "user not exist in logout function");
    	}
	}
	
	/**
	 * Single button labelled with R.string.ok and no listener, so pressing it only dismisses.
	 */
	public static AlertDialog alert(Context context, String title, String message) {
		return alert(context, title, message, context.getResources().getString(R.string.ok), null, null, null);
	}

	/**
	 * Returns the dialog unshown, so the caller must call show(); it cannot be cancelled, so a
	 * button must be pressed.
	 */
	public static AlertDialog alert(Context context, String title, String message, String leftButtonTitle, 
			String rightButtonTitle, DialogInterface.OnClickListener leftListener, DialogInterface.OnClickListener rightListener) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    
	    if (title != null)
	    	builder.setTitle(title);
	    
	    builder.setCancelable(false);

	    builder.setMessage(message);
	    
	    builder.setNegativeButton(leftButtonTitle, leftListener);
	    // The right button appears only when rightListener is non-null; otherwise rightButtonTitle
	    // is ignored.
	    if (rightListener != null)
	    	builder.setPositiveButton(rightButtonTitle, rightListener);
	    
	    return builder.create();
	}
	
    public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	
	/**
	 * Delegates with false, so the result starts with "?".
	 */
	public String loadUrlQueryString()
	{
		return loadUrlQueryString(false);
	}
	
	/**
	 * Pass true when the target URL already has a query, so the string starts with "&"; e.g.
	 * "?DeviceID=<id>&LCID=en-US&isLogined=false". Values are appended without URL encoding.
	 */
	public String loadUrlQueryString(boolean hasQueryString)
	{
		String queryString = null;
		
    	String udid = DeviceUniqueID.getDeviceUniqueID(this);
    	String LCID = changeReadableLanguage(this);
		
		if(hasQueryString){
			queryString = "&DeviceID=" + udid + "&LCID=" + LCID;
		}
		else{
			queryString = "?DeviceID=" + udid + "&LCID=" + LCID;
		}
    	
		if(!isLogin){
			queryString = queryString + "&isLogined=false";
    	}
    	else{
	    	// When isLogin is true a "loginUser" entry must be stored, since the user's fields are
	    	// read without a null check.
	    	SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		   	Gson gson = new Gson();
			
		   	String json = appSharedPrefs.getString("loginUser", "");
		   	LoginUser user = gson.fromJson(json, LoginUser.class);
		   	
		   	if(MainActivity.testInbox)
				queryString = queryString + "&UserID=5D742A06-EA31-4915-BEDC-C289350B4C69&eToken=" + user.getToken() + "&isLogined=true";
			else
				queryString = queryString + "&UserID=" + user.getUserId() + "&eToken=" + user.getToken() + "&isLogined=true";
    	}
		
		return queryString;
	}
	
	public static boolean isTrustDomain(String URL)
	{	
		boolean flag = false;
		
		if(config != null){
			ArrayList<String> domains = config.getTrust_domains();
			String urlHost = Uri.parse(URL).getHost();
			
			// A URL with no parsable host skips the loop and is rejected.
			for(int i=0;urlHost != null && i<domains.size();i++){
				String trustDomainURL = domains.get(i);
				if(trustDomainURL != null && URL.contains(trustDomainURL)
						&& hostMatches(urlHost.toLowerCase(Locale.US), hostOf(trustDomainURL))){
					flag = true;
					break;
				}
			}
		}
		
		return flag;
	}
	
	private static String hostOf(String value)
	{
		String s = value.trim();
		int scheme = s.indexOf("://");
		if(scheme != -1)
			s = s.substring(scheme + 3);
		int end = s.length();
		for(char c : "/?#:".toCharArray()){
			int idx = s.indexOf(c);
			if(idx != -1 && idx < end)
				end = idx;
		}
		return s.substring(0, end).toLowerCase(Locale.US);
	}
	
	private static boolean hostMatches(String host, String domain)
	{
		// An empty domain would otherwise match every host through endsWith("."), so it is
		// refused.
		if(domain.length() == 0)
			return false;
		// A leading dot, as in ".example.com", accepts "example.com" itself and any subdomain.
		if(domain.startsWith("."))
			return host.endsWith(domain) || host.equals(domain.substring(1));
		return host.equals(domain) || host.endsWith("." + domain);
	}
	
	/**
	 * With no config loaded, the activity finishes, LoadingActivity is started and the process is
	 * killed; otherwise the activity is locked to sensor portrait.
	 */
	public static void checkConfig(Activity activity){
		Log.d("CHECK CONFIG", "CHECKED " + activity.getLocalClassName());
		
		if(IMarkerApplication.config == null){
			activity.finish();
			
			Intent i = new Intent(activity, LoadingActivity.class);
			activity.startActivity(i);
			
			android.os.Process.killProcess(android.os.Process.myPid());
		}else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}
}
