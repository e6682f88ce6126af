/*
 * Hashes a string with MD5 over its UTF-8 bytes and returns the 16-byte digest as 32 lower-case
 * hex digits.
 */
package com.talvalia.android.agriculture.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/**
	 * @return the MD5 of the string's UTF-8 bytes, in lower-case hex
	 */
	public static String string2MD5(String source) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes a negative byte print as two hex digits, for example -1
				// as ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
