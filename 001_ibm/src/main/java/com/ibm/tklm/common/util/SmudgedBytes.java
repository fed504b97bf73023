package com.ibm.tklm.common.util;

import java.nio.charset.StandardCharsets;

/**
 * A password kept in configuration files in smudged form, not in clear text: each byte is mixed
 * with a fixed pattern. Smudging is its own inverse. This hides the value from a casual look; it is
 * no encryption.
 */
public class SmudgedBytes {

	private static final byte[] PATTERN = { (byte) 0x5a, (byte) 0xc3, (byte) 0x17, (byte) 0x8e, (byte) 0x3d,
			(byte) 0xa6, (byte) 0x71, (byte) 0xe9 };

	/** The smudged bytes. */
	public final byte[] contents;

	/** Smudges the clear bytes. */
	public SmudgedBytes(byte[] clear) {
		contents = smudge(clear);
	}

	private static byte[] smudge(byte[] in) {
		if (in == null) {
			// Null in gives null out.
			return null;
		}
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			// Each byte is XORed with the pattern byte (cycling every 8) and with the low byte of
			// its index. XOR cancels when applied twice, so the same method restores the clear
			// bytes.
			out[i] = (byte) (in[i] ^ PATTERN[i % PATTERN.length] ^ (i & 0xff));
		}
		return out;
	}

	/** The clear-text password of smudged bytes. */
	public static String getClearTextPWstring(byte[] smudged) {
		byte[] clear = smudge(smudged);
		// The clear bytes are read as UTF-8.
		return clear == null ? null : new String(clear, StandardCharsets.UTF_8);
	}
}
