// Stand-in for the Weibo Android SDK's com.weibo.sdk.android.WeiboException (written from the app's calls).
package com.weibo.sdk.android;

/** A failure reported by the Weibo service (here: always that it is unavailable). */
public class WeiboException extends Exception {

    public WeiboException(String message) {
        super(message);
    }
}
