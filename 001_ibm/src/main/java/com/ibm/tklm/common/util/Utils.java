package com.ibm.tklm.common.util;

/**
 * Small conversions.
 */
public class Utils {

	private Utils() {
	}

	/** The bytes as upper-case hex digits, two per byte. */
	public static String byteArrayToHexString(byte[] bytes) {
		// Null stays null. {0x0A, (byte) 0xFF} gives "0AFF".
		String hex = TKLMUtil.byteArrayToHexString(bytes);
		return hex == null ? null : hex.toUpperCase();
	}
}
