/*
 * Plain data holder that Gson turns to and from JSON. Gson matches the private field names, so
 * renaming a field changes the stored key and loses values saved under the old name.
 */
package com.ralnozo.android.DDML.object;

/**
 * The logged-in user, stored with Gson under the default preferences' "loginUser". The token is
 * kept encrypted; expiryDateTime is epoch millis as text.
 */
public class LoginUser {
	private String userId;
	private String userName;
	private String token;
	private String expiryDateTime;
	/**
	 * Stays 0 when never set, including when read from JSON saved without it.
	 */
	private int loginType;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getExpiryDateTime() {
		return expiryDateTime;
	}

	public void setExpiryDateTime(String expiryDateTime) {
		this.expiryDateTime = expiryDateTime;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}
}
