/*
 * Immutable pair of Base64 strings filled by AES256Cipher.encrypt; both fields are set once in the
 * constructor.
 */
package com.imarker.encrypt;

/** An AES result: the IV and the cipher text, each as Base64 text. */
public class AESObject {
	private final String iv;
	private final String result;

	public AESObject(String iv, String result) {
		this.iv = iv;
		this.result = result;
	}

	public String getIv() {
		return iv;
	}

	public String getResult() {
		return result;
	}
}
