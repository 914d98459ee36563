/*
 * The mask is the key times a constant, wrapping on int overflow, and the result prints as
 * unsigned hex.
 */
package com.imarker.encrypt;

/** Hides an integer as hex text; the same key reverses it. */
public class IMSimpleIntegerCipher {
	private final int mask;

	public IMSimpleIntegerCipher(int key) {
		mask = key * 0x5DEECE66;
	}

	public String encrypt(int value) {
		return Integer.toHexString(value ^ mask);
	}
}
