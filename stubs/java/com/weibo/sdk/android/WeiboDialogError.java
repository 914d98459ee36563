// Stand-in for the Weibo Android SDK's com.weibo.sdk.android.WeiboDialogError (written from the app's calls).
package com.weibo.sdk.android;

/** A failure of the sign-in page. */
public class WeiboDialogError extends Throwable {

    private final int errorCode;
    private final String failingUrl;

    public WeiboDialogError(String message, int errorCode, String failingUrl) {
        super(message);
        this.errorCode = errorCode;
        this.failingUrl = failingUrl;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getFailingUrl() {
        return failingUrl;
    }
}
