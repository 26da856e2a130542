/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lower-case hex digits.
 */
package com.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as 32 lower-case hex digits.
 */
public class Md5Util {

	public static String encrypt(String strData) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytesDigest = md5.digest(strData.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytesDigest) {
				// Masking to 0..255 gives exactly two digits per byte: 0x0a gives "0a" and 0xff
				// gives "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
