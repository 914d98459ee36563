// Stand-in for the Weibo Android SDK's com.weibo.sdk.android.WeiboDialogError (written from the app's calls).
package com.weibo.sdk.android;

/** A failure of the sign-in page. */
public class WeiboDialogError extends Throwable {
}
