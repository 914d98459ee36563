// Stand-in for the Weibo Android SDK's com.weibo.sdk.android.api.StatusesAPI (written from the app's calls).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

/** Posting statuses; the service is unavailable, so each call reports onError. */
public class StatusesAPI extends WeiboAPI {

    public StatusesAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    public void update(String content, String lat, String lon, RequestListener listener) {
        unavailable(listener);
    }

    public void upload(String content, String file, String lat, String lon, RequestListener listener) {
        unavailable(listener);
    }
}
