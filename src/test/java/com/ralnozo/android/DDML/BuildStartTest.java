/*
 * Checks start-up basics: the launcher's alert when no backend runs, the token cipher round trip,
 * and that an empty login field stops the request. Each test builds its own state, and the last
 * one clears the static config in finally.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.widget.EditText;

import com.imarker.encrypt.AES256Cipher;
import com.imarker.encrypt.AESObject;
import com.imarker.encrypt.IMCryptoWrapper;
import com.ralnozo.android.DDML.object.IMarkerConfig;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class BuildStartTest {

	@Test
	public void launcherShowsServerErrorWhenBackendIsDown() throws Exception {
		// No backend is started here, so the launcher's request fails and its error alert is
		// awaited for up to 10 s.
		Activity loading = AppRun.launch();
		assertTrue(loading instanceof LoadingActivity);
		assertTrue(AppRun.waitFor(() -> AppRun.latestAlert() != null));

		AlertDialog alert = AppRun.latestAlert();
		assertEquals(loading.getString(R.string.server_error_title), shadowOf(alert).getTitle().toString());
		assertEquals(loading.getString(R.string.server_error), AppRun.alertMessage());
		assertEquals(loading.getString(R.string.close), alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(loading.getString(R.string.retry), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void tokenEncryptionDecryptsBackWithTheDeviceKey() throws Exception {
		// The 11-character id is zero-padded to a 32-byte key.
		byte[] key = IMCryptoWrapper.get32BytesAsciiKey("DEVICE-1234");
		AESObject first = AES256Cipher.encrypt(null, key, "token-42".getBytes("US-ASCII"));

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Base64.DEFAULT also decodes the NO_WRAP text, which has no line breaks to skip.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(Base64.decode(first.getIv(), Base64.DEFAULT)));
		assertEquals("token-42", new String(cipher.doFinal(Base64.decode(first.getResult(), Base64.DEFAULT)), "US-ASCII"));

		AESObject second = AES256Cipher.encrypt(null, key, "token-42".getBytes("US-ASCII"));
		// A fresh random IV per call makes the two outputs differ even though key and text are the
		// same.
		assertNotEquals(first.getIv() + first.getResult(), second.getIv() + second.getResult());
	}

	@Test
	public void loginWithAnEmptyFieldAlertsAndSendsNothing() throws Exception {
		Backend backend = AppRun.startBackend();
		try {
			// LoginActivity.onCreate calls IMarkerApplication.checkConfig first, so a config
			// object is put in place before the activity is built.
			IMarkerApplication.config = new IMarkerConfig();
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) login.findViewById(R.id.login_username)).setText("alice");
			// Only the name is filled; the password stays empty, which login rejects before
			// sending.
			login.findViewById(R.id.login_button).performClick();
			AppRun.settle();

			assertEquals(login.getString(R.string.login_empty_field), AppRun.alertMessage());
			// The backend recorded no request, so the check stopped the call before any
			// AsyncTaskAPI was made.
			assertTrue(backend.requests.isEmpty());
		} finally {
			backend.stop();
			// The config is static; clearing it keeps it from reaching later tests.
			IMarkerApplication.config = null;
		}
	}
}
