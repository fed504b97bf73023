package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.keyserver.ekm.datacollection.EKMKeyStoreInfoProvider;

/**
 * Codecs for tape key identifiers. A key alias of 21 characters is a 3-character prefix followed
 * by 18 hex digits; as a 12-byte key ID it is the prefix's bytes followed by the 9 bytes the hex
 * digits give. Alias suffixes are counters written as 9 big-endian bytes in hex.
 */
public class KeyIdCodec {

	/** Bytes of the counter part of a key alias */
	public static final int SUFFIX_BYTES = 9;
	/** Characters of the prefix of a key alias */
	public static final int PREFIX_CHARS = 3;

	private KeyIdCodec() {
	}

	/**
	 * The counter as SUFFIX_BYTES big-endian bytes.
	 */
	public static byte[] toSuffixBytes(long counter) {
		return EKMKeyStoreInfoProvider.LongToByteArray(counter, SUFFIX_BYTES);
	}

	/**
	 * The bytes as hex digits, the form of an alias suffix.
	 */
	public static String toAliasSuffix(byte[] bytes) {
		return TKLMUtil.byteArrayToHexString(bytes);
	}

	/**
	 * The key ID of an alias: for a 21-character alias the prefix's bytes and the 9 bytes of its
	 * hex digits; for any other alias (or one whose last 18 characters are not hex digits) its own
	 * bytes.
	 */
	public static byte[] aliasToKeyID(String alias) {
		if (alias == null) {
			return null;
		}
		// Example: a 3-character prefix and 18 hex digits make 21 characters, giving 3 + 9 = 12
		// bytes. Any other length, or a non-hex tail, falls to the raw bytes below.
		if (alias.length() == PREFIX_CHARS + 2 * SUFFIX_BYTES
				&& alias.substring(PREFIX_CHARS).matches("[0-9a-fA-F]+")) {
			byte[] prefix = alias.substring(0, PREFIX_CHARS).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
			byte[] suffix = TKLMUtil.hexStringToByteArray(alias.substring(PREFIX_CHARS));
			byte[] id = new byte[prefix.length + suffix.length];
			System.arraycopy(prefix, 0, id, 0, prefix.length);
			System.arraycopy(suffix, 0, id, prefix.length, suffix.length);
			return id;
		}
		// Characters outside US-ASCII are encoded as the charset's replacement byte, so such
		// aliases can give equal IDs.
		return alias.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}
}
