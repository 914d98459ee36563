// Stand-in for the Weibo Android SDK's com.weibo.sdk.android.WeiboException (written from the app's calls).
package com.weibo.sdk.android;

/** A failure reported by the Weibo service (here: always that it is unavailable). */
public class WeiboException extends Exception {

    private int statusCode = -1;

    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
