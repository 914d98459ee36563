// Stand-in for the Weibo Android SDK's com.weibo.sdk.android.Weibo (written from the app's calls).
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The Weibo sign-in entry point. The service is not reachable here: authorize reports
 * onWeiboException("Weibo service unavailable") to its listener, posted to the main looper.
 */
public class Weibo {

    public static final String SERVICE_UNAVAILABLE = "Weibo service unavailable";

    private static Weibo instance;

    /** The signed-in token; null until a sign-in completes (never, here). */
    public Oauth2AccessToken accessToken;

    private String appKey;
    private String redirectUrl;

    private Weibo() {
    }

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (instance == null) {
            instance = new Weibo();
        }
        instance.appKey = appKey;
        instance.redirectUrl = redirectUrl;
        return instance;
    }

    public void authorize(Context context, final WeiboAuthListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onWeiboException(new WeiboException(SERVICE_UNAVAILABLE));
            }
        });
    }
}
