/*
 * Collects a user name and password, posts them with the device id and language to the membership
 * API, and handles the reply in returnResult. On success the server's token is AES-encrypted with
 * a key built from the device id. The user is then saved as JSON in the default preferences, and
 * the activity finishes with LOGIN_RESULT so the opener can read that user back.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.imarker.encrypt.AES256Cipher;
import com.imarker.encrypt.AESObject;
import com.imarker.encrypt.IMCryptoWrapper;
import com.ralnozo.android.DDML.object.LoginUser;

import java.util.HashMap;

import opensource.DeviceUniqueID;

import org.json.JSONObject;

/**
 * Logs in with user name and password through the membership API. On success the user is stored
 * with the token encrypted, and the result is LOGIN_RESULT.
 */
public class LoginActivity extends Activity implements AsyncTaskAPICallback {
	/**
	 * RESULT_FIRST_USER is 1, so this code is 2, distinct from RESULT_OK (-1) and RESULT_CANCELED
	 * (0).
	 */
	public static final int LOGIN_RESULT = RESULT_FIRST_USER + 1;

	EditText username;
	EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IMarkerApplication.checkConfig(this);

		setContentView(R.layout.login);

		username = (EditText) findViewById(R.id.login_username);
		password = (EditText) findViewById(R.id.login_password);

		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.create_account_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, CreateAccountActivity.class));
			}
		});
		findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
			}
		});
	}

	private void login() {
		// Only empty fields are caught: a name made of spaces passes and is sent as it is.
		if (username.getText().length() == 0 || password.getText().length() == 0) {
			IMarkerApplication.alert(this, null, getString(R.string.login_empty_field)).show();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("APIVersion", IMarkerApplication.API_VERSION);
		params.put("Username", username.getText().toString());
		params.put("Password", password.getText().toString());
		params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(this));
		params.put("LCID", IMarkerApplication.changeReadableLanguage(this));

		// The request runs asynchronously; its reply comes back to returnResult on this activity,
		// which is passed both as context and as callback.
		new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, AsyncTaskAPI.MEMBERSHIP_REQUEST_LOGIN, params).execute();
	}

	@Override
	public void returnResult(AsyncTaskAPI api, JSONObject result) {
		try {
			// Any other Result value, ignoring case, goes to the alert branch, showing the
			// server's Message or login_failed.
			if (result.getString("Result").equalsIgnoreCase("SUCCESS")) {
				// The token is stored encrypted, keyed by this device, as LoadingActivity does on
				// renewal.
				byte[] key32Byte = IMCryptoWrapper.get32BytesAsciiKey(DeviceUniqueID.getDeviceUniqueID(this));
				AESObject aesObj = AES256Cipher.encrypt(null, key32Byte,
						result.getString("Token").getBytes("US-ASCII"));

				LoginUser loginUser = new LoginUser();
				loginUser.setUserId(result.getString("UserID"));
				// Falls back to the typed name when the reply has no Username.
				loginUser.setUserName(result.optString("Username", username.getText().toString()));
				// Base64 IV followed by Base64 cipher text; the IV part is always 24 characters,
				// so the token can be split after character 24.
				loginUser.setToken(aesObj.getIv() + aesObj.getResult());
				loginUser.setExpiryDateTime(result.getString("ExpiryDateTime"));

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// commit writes synchronously, so the user is saved before finish hands control
				// back to the opener.
				prefs.edit().putString("loginUser", new Gson().toJson(loginUser)).commit();

				setResult(LOGIN_RESULT);
				finish();
			} else {
				IMarkerApplication.alert(this, null, result.optString("Message", getString(R.string.login_failed))).show();
			}
		} catch (Exception e) {
			// A missing required key or a crypto failure ends here with a stack trace: no alert
			// shows, no result is set and the screen stays open.
			e.printStackTrace();
		}
	}
}
