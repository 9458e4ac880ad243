/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * digits.
 */
package com.jalribex.fma.util;

import java.security.MessageDigest;

/**
 * MD5加密
 * 
 */
public class MD5 {

	/**
	 * 返回小写的32位十六进制MD5串，空值返回空串
	 */
	public static String encrypt(String s) {
		if (s == null)
			return "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception ex) {
			// Checked exceptions are rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}
}
