/*
 * Encrypts bytes with AES in CBC mode and returns the IV and the cipher text as two Base64 strings
 * in one AESObject; callers join or decode the two parts themselves.
 */
package com.imarker.encrypt;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {

	/** AES-256-CBC with PKCS5 padding. A null iv means a fresh random one. */
	public static AESObject encrypt(byte[] iv, byte[] key, byte[] data)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// Sixteen random bytes, AES's block size, so two calls with the same key and data give
		// different output.
		if (iv == null) {
			iv = new byte[16];
			new SecureRandom().nextBytes(iv);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// A 32-byte key selects AES-256; an IV passed in must be 16 bytes or init throws.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] result = cipher.doFinal(data);
		// NO_WRAP keeps each string on one line, so a 16-byte IV always becomes 24 characters.
		return new AESObject(Base64.encodeToString(iv, Base64.NO_WRAP),
				Base64.encodeToString(result, Base64.NO_WRAP));
	}
}
