/*
 * Runs a rotating banner inside a fragment. getBanners asks the API for banners, only when a
 * logged-in user is stored, and returnResult keeps the parsed list and its size. displayBanner
 * starts a daemon Timer that ticks every 10 seconds. On the UI thread each tick slides the banner
 * in on the first page and out after that. The slide-out either slides it back in or has the
 * fragment hide it. The timer cancels itself once the view is detached or the fragment is no
 * longer added.
 */
package com.ralnozo.android.DDML.object;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.R;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import opensource.DeviceUniqueID;

import org.json.JSONObject;

public class ArticleBanner implements AsyncTaskAPICallback {

    /**
     * Used only when no banners are loaded. updateBanner picks index (currentPage + 5) % 7, so
     * indices 0 to 6 are used: page 1 gives 6 (BLUE), page 2 gives 0 (WHITE).
     */
    private final int[] DEMO_COLOR = {Color.WHITE, Color.YELLOW, Color.MAGENTA, Color.CYAN, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};

    private View bannerView;
    /**
     * Length in milliseconds of each slide in or out.
     */
    private final int animDuration = 500;
    /**
     * pageCount is the number of banners received and stays 0 until returnResult. currentPage
     * counts timer ticks since displayBanner, and updateBanner also advances it while banners are
     * loaded.
     */
    private int pageCount = 0;
    private int currentPage = 0;

    private ArrayList<Banner> banners;
    private CustomFragment fragment;
    private Activity activity;
    private TimerTask displayTask;
    private Timer timer;

    public ArticleBanner(CustomFragment fragment, View view) {
        super();
        this.bannerView = view;
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        init();
    }

    public void init() {
        this.timer = null;

        this.bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(activity, "Article Banner", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Treats currentPage as 1-based, so page 3 returns element 2. Returns null when no banners
     * have arrived.
     */
    public Banner getCurrentBanner() {
        return (this.banners == null) ? null : this.banners.get(currentPage - 1);
    }

    /**
     * Reads the stored login user as JSON from the default shared preferences. With no stored
     * value the empty string parses to null in Gson and no request is sent. Otherwise the device
     * id, API version, user id and token go into the request map.
     */
    public void getBanners(int offset) {

        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        Gson gson = new Gson();

        String json = appSharedPrefs.getString("loginUser", "");
        LoginUser loginUser = gson.fromJson(json, LoginUser.class);

        String uuid = DeviceUniqueID.getDeviceUniqueID(this.activity);

        HashMap<String, Object> mapLogin = new HashMap<String, Object>();
        if (loginUser != null) {
            mapLogin.put("APIVersion", IMarkerApplication.API_VERSION);
            mapLogin.put("DeviceID", uuid);
            mapLogin.put("isLogined", "true");
            mapLogin.put("UserID", loginUser.getUserId());
            mapLogin.put("eToken", loginUser.getToken());

            // The response comes back to returnResult on this object, which compares the api name
            // with GET_ARTICLE_BANNER.
            new AsyncTaskAPI(this.activity, this, AsyncTaskAPI.CURRENT_API_URL, AsyncTaskAPI.GET_ARTICLE_BANNER, mapLogin, false).execute();
        }
    }

    public View getView() {
        return this.bannerView;
    }

    /**
     * Each call resets the page counter, but a timer is created only when none is running. A
     * second call while running therefore just restarts the cycle at page 0.
     */
    public void displayBanner() {

        currentPage = 0;

        if (this.timer == null) {
            this.timer = new Timer(true);
            this.displayTask = new TimerTask() {
                @Override
                public void run() {
                    // run executes on the timer's background thread, so the view work is posted to
                    // the UI thread.
                    if (bannerView != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Once the banner is hidden or its fragment is gone, the timer
                                // stops; displayBanner starts a new one when it is shown again.
                                if (bannerView.getParent() == null || !fragment.isAdded()) {
                                    timer.cancel();
                                    timer = null;
                                    return;
                                }
                                // The first tick slides the banner in. Every later tick slides it
                                // out, and the end of that animation decides whether it comes
                                // back.
                                currentPage = currentPage + 1;
                                if (currentPage == 1) {
                                    slideInBanner();
                                } else {
                                    slideOutBanner();
                                }
                            }
                        });
                    }
                }
            };

            // The daemon timer fires immediately and then every 10000 ms, and it does not keep the
            // process alive.
            this.timer.schedule(this.displayTask, 0, 10000);
        }
    }

    private void slideInBanner() {

        // Moves the view from 100 px below its place up to 0. updateBanner runs when the animation
        // starts, so the content changes as the banner enters.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 100, 0);
        anim.setDuration(animDuration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ArticleBanner.this.updateBanner();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.bannerView.startAnimation(anim);

    }

    private void slideOutBanner() {
        // The reverse move, from its place down 100 px. The banner is then either hidden or slid
        // in again.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 100);
        anim.setDuration(animDuration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // From page 10 on the banner is hidden instead of sliding in again.
                if (currentPage >= 10) {
                    fragment.hideBanner();
                } else {
                    slideInBanner();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.bannerView.startAnimation(anim);
    }

    /**
     * With banners loaded and currentPage within pageCount, the counter moves one step further
     * while it is below pageCount. With 3 banners, tick 1 becomes page 2 here. Without banners the
     * image background cycles through the demo colours.
     */
    private void updateBanner() {

        if (pageCount > 0 && currentPage <= pageCount) {
            if (currentPage < this.banners.size()) {

            }

            if (currentPage < pageCount) {
                currentPage++;
            }

        } else if (this.bannerView != null) {
            // No banners loaded: cycle through demo colours
            final ImageView bannerImg = (ImageView) bannerView.findViewById(R.id.article_banner_img);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bannerImg.setBackgroundColor(DEMO_COLOR[(currentPage + 5) % 7]);
                }
            });
        }

    }

    /**
     * Gson reads the response text as a list of Banner, and pageCount follows its size. A null
     * response leaves any earlier list and count untouched.
     */
    @Override
    public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject jsonObject) {
        if (asyncTaskAPI.api.equals(AsyncTaskAPI.GET_ARTICLE_BANNER)) {
            if (jsonObject != null) {
                Gson gson = new Gson();
                this.banners = gson.fromJson(jsonObject.toString(), new TypeToken<ArrayList<Banner>>() {
                }.getType());

                pageCount = this.banners.size();
            }
        }
    }
}
