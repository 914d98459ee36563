// Stand-in for the Weibo Android SDK's com.weibo.sdk.android.keep.AccessTokenKeeper (written from the app's calls).
package com.weibo.sdk.android.keep;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/** Keeps one Weibo token in the app's preferences file "weibo_token". */
public final class AccessTokenKeeper {

    private static final String PREFS_NAME = "weibo_token";

    private AccessTokenKeeper() {
    }

    public static void keepAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) {
            return;
        }
        prefs(context).edit()
                .putString("token", token.getToken())
                .putLong("expiresTime", token.getExpiresTime())
                .commit();
    }

    public static void clear(Context context) {
        if (context != null) {
            prefs(context).edit().clear().commit();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
