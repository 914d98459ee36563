/*
 * Keeps the banner views of a sliding menu's list and recolors their images every ten seconds
 * while the menu is open. addBannerView collects views by id, and once two distinct ids are held
 * with no timer running, displayBanner starts a daemon Timer whose ticks post updateBanner to the
 * UI thread. updateBanner advances currentPage, recolors the images and redraws the list; when the
 * menu is closed it cancels and clears the timer so the next addBannerView can restart it.
 * getBanners sends a request with the stored login user's id and token, and returnResult parses
 * the reply into banners and pageCount.
 */
package com.ralnozo.android.DDML.object;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import opensource.DeviceUniqueID;

import org.json.JSONObject;

/**
 * Receives the AsyncTaskAPI reply through returnResult.
 */
public class MenuBanner implements AsyncTaskAPICallback{
	private MainActivity activity;
	private ArrayList<View> bannerViews;
	private ArrayList<Banner> banners;
	private Timer timer;
	private TimerTask displayTask;
	private ListView listView;

	/**
	 * Distinct view ids that must be registered before rotation starts.
	 */
	private final int TOTAL_NUM_OF_BANNERS = 2;
	private final int[] DEMO_COLOR = new int[]{Color.WHITE, Color.YELLOW, Color.MAGENTA, Color.CYAN, Color.RED
			, Color.GREEN, Color.BLUE, Color.BLACK
	};
	/**
	 * pageCount comes from the parsed banner list; currentPage rises by one on each tick and is
	 * never reset here.
	 */
	private int pageCount = 0, currentPage = 0;
	
	public MenuBanner(MainActivity activity, ListView lv){
		this.activity = activity;
		this.listView = lv;
		init();
	}
	
	public void init(){
		timer = null;
		bannerViews = new ArrayList<View>();
	}
	
	/**
	 * Matches on getId, so a view whose id is already held is swapped for the stored one, and
	 * callers should use the return value. Example: adding ids A then B starts the timer; adding A
	 * again returns the first A and, with the timer still set, starts nothing new.
	 */
	public View addBannerView(View view){
		boolean found = false;
		for(int i = 0; i < bannerViews.size(); i++){
			View tmp = bannerViews.get(i);
			if(tmp.getId() == view.getId()){
				found = true;
				view = tmp;
			}
		}
		if(!found){
			bannerViews.add(view);
		}
		
		if(bannerViews.size() == TOTAL_NUM_OF_BANNERS){
			if(timer == null){
				displayBanner();
			}
		}
		
		return view;
	}

	public void updateBannerView(){}
	
	/**
	 * Returns the first parsed banner whenever banners has been set, and null until returnResult
	 * has filled it.
	 */
	public Banner getCurrentBanner(int index){
		Banner banner = null;
		if(banners == null){
			
		}
		else{
			banner = banners.get(0);
		}
		
		return banner;
	}
	
	/**
	 * The user is stored as JSON under "loginUser"; when none parses to a LoginUser, no request is
	 * sent.
	 */
	public void getBanners(int offset){
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Gson gson = new Gson();
		String json = appSharedPrefs.getString("loginUser", "");
		LoginUser user = gson.fromJson(json, LoginUser.class);
		String udid = DeviceUniqueID.getDeviceUniqueID(activity);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		if(user != null){
			map.put("APIVersion", IMarkerApplication.API_VERSION);
			map.put("DeviceID", udid);
			map.put("isLogined", "true");
			map.put("UserID", user.getUserId());
			map.put("eToken", user.getToken());

			// call AsyncTask to perform network operation on separate thread
			new AsyncTaskAPI(activity, this, AsyncTaskAPI.CURRENT_API_URL, AsyncTaskAPI.GET_MENU_BANNER, map, false).execute();
		}
	}
	
	/**
	 * Cancels any running timer first so only one schedule ticks; the daemon Timer fires at once
	 * and then every 10000 ms.
	 */
	private void displayBanner(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		
	    timer = new Timer(true);
	    displayTask = new TimerTask() {
	    	public void run() {
	    		// TimerTask runs on the timer's own thread, so the view work is posted to the UI
	    		// thread.
	    		activity.runOnUiThread(new Runnable() {
	    			public void run(){
	    				updateBanner();
	    			}
	    		});
	    	}
	    };
	    
        timer.schedule(displayTask, 0, 1000 * 10);
	}
	
	private void updateBanner(){
		// Posted to the UI thread by each tick. Once the menu closes, the timer stops itself and is
		// cleared, so addBannerView can start a new one.
		if(!activity.getSlidingMenu().isMenuShowing()){
			timer.cancel();
			timer = null;
		}
		else{
			currentPage++;
			Log.d("Menu Banner", "Current Page: " + currentPage);
			if(pageCount > 0 && currentPage <= pageCount){
				if(banners.size() > 0){
					
				}
			}
			else{
				// Example: at currentPage 1 the first view gets DEMO_COLOR[3] (CYAN) and every
				// other view gets DEMO_COLOR[1] (YELLOW); the modulo keeps indices in 0–6.
				int size = bannerViews.size();
				for(int i = 0; i < size; i++){
					View tmpView = bannerViews.get(i);
					ImageView img = (ImageView) tmpView.findViewById(R.id.menu_banner_img);
					if(i == 0)
						img.setBackgroundColor(DEMO_COLOR[(currentPage + 2) % 7]);
					else
						img.setBackgroundColor(DEMO_COLOR[(currentPage) % 7]);
				}
				
			}
			
			// Already on the UI thread here, so runOnUiThread runs this at once; invalidating the
			// list redraws rows so the new colors show.
			activity.runOnUiThread(new Runnable() {
			     public void run(){     
			    	 listView.invalidateViews();
			     }
		    });
		}
	}
	
	@Override
	public void returnResult(AsyncTaskAPI task, JSONObject json) {
		// Only the menu banner API's reply is handled; its JSON text is read by Gson as a list of
		// Banner.
		if(task.api.equals(AsyncTaskAPI.GET_MENU_BANNER)){
			if(json != null){
				Gson gson = new Gson();
				banners = gson.fromJson(json.toString(), new TypeToken<ArrayList<Banner>>(){}.getType());
				pageCount = banners.size();
			}
		}
		
	}
}
