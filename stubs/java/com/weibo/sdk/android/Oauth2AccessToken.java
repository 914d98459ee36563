// Stand-in for the Weibo Android SDK's com.weibo.sdk.android.Oauth2AccessToken (written from the app's calls).
package com.weibo.sdk.android;

/** A sign-in token and its expiry time (epoch millis; 0 = none). */
public class Oauth2AccessToken {

    private String token = "";
    private long expiresTime;

    public Oauth2AccessToken() {
    }

    /** expiresIn: seconds from now, as text (as the sign-in reply gives it). */
    public Oauth2AccessToken(String token, String expiresIn) {
        setToken(token);
        setExpiresIn(expiresIn);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    public void setExpiresIn(String expiresIn) {
        try {
            long seconds = Long.parseLong(expiresIn == null ? "" : expiresIn.trim());
            expiresTime = seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L;
        } catch (NumberFormatException e) {
            expiresTime = 0;
        }
    }
}
