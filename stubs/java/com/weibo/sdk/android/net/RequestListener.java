// Stand-in for the Weibo Android SDK's com.weibo.sdk.android.net.RequestListener (written from the app's calls).
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

/** Told how an API call ended. */
public interface RequestListener {
    void onComplete(String response);

    void onIOException(IOException e);

    void onError(WeiboException e);
}
