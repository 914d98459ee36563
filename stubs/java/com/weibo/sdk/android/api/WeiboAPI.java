// Stand-in for the Weibo Android SDK's API base class (written from the app's calls).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

/** Base of the API classes: every call reports onError("Weibo service unavailable") at once, on the calling thread. */
public abstract class WeiboAPI {

    protected final Oauth2AccessToken accessToken;

    protected WeiboAPI(Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    protected void unavailable(RequestListener listener) {
        if (listener != null) {
            listener.onError(new WeiboException(Weibo.SERVICE_UNAVAILABLE));
        }
    }
}
