/*
 * Turns text into a fixed 32-byte AES key; a 36-character id keeps only its first 32 bytes.
 */
package com.imarker.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IMCryptoWrapper {

	/** The text's ASCII bytes, cut or zero-padded to 32: an AES-256 key. */
	public static byte[] get32BytesAsciiKey(String text) {
		return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 32);
	}
}
