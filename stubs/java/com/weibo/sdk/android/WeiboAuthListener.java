// Stand-in for the Weibo Android SDK's com.weibo.sdk.android.WeiboAuthListener (written from the app's calls).
package com.weibo.sdk.android;

import android.os.Bundle;

/** Told how a sign-in ended. onComplete gets "access_token" and "expires_in". */
public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onError(WeiboDialogError e);

    void onWeiboException(WeiboException e);

    void onCancel();
}
