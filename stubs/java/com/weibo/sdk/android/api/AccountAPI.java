// Stand-in for the Weibo Android SDK's com.weibo.sdk.android.api.AccountAPI (written from the app's calls).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

/** Account calls; the service is unavailable, so each call reports onError. */
public class AccountAPI extends WeiboAPI {

    public AccountAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    public void endSession(RequestListener listener) {
        unavailable(listener);
    }
}
