/*
 * Models the KMIP Digest attribute as a multi-valued attribute, each entry holding a hashing
 * algorithm number, the digest bytes and a key format number. Static helpers convert between byte
 * arrays and uppercase hex text, and DigestValue's toString uses them. DigestValue compares digest
 * contents rather than array identity.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;

import java.io.Serializable;

/**
 * The KMIP "Digest" attribute (multi-valued, one instance per index).
 */
public class Digest extends MultiValuedAttribute {

	private static final long serialVersionUID = 1L;

	public Digest() {
		super(Attribute.Types.DIGEST.getName());
	}

	public Digest(DigestValue value) {
		this();
		setValue(value);
	}

	/**
	 * @param hashName a HashAlgorithmType name
	 */
	public Digest(String hashName, byte[] digest, int keyFormat) {
		// HashAlgorithmType.valueOf throws for an unknown name; the constant's ordinal becomes the
		// stored algorithm number.
		this(new DigestValue(HashAlgorithmType.valueOf(hashName).ordinal(), digest, keyFormat));
	}

	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		// Two hex characters per byte, so the capacity is exact.
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask after the shift undoes sign extension: byte -1 shifts to -1, and & 0x0f
			// gives 15, so it prints "FF".
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	public static String byteArrayToHexString(byte[] bytes) {
		return toHexString(bytes);
	}

	public static byte[] toHexBytes(String hex) {
		if (hex == null) {
			return null;
		}
		// Two characters make one byte; an odd trailing character is dropped, e.g. "ABC" gives the
		// single byte 0xAB.
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Accepts either case; parseInt yields 0 to 255 and the cast keeps the low 8 bits, so
			// "FF" becomes -1. Non-hex characters throw NumberFormatException.
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	@Override
	public DigestValue getValueAt(int index) {
		return (DigestValue) super.getValueAt(index);
	}

	public static class DigestValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private int hashingAlgorithm;
		private byte[] digest;
		private int format;

		/**
		 * @param hashingAlgorithm the KMIP hashing algorithm (HashAlgorithmType ordinal)
		 * @param format the KMIP key format type of the digested key (KeyFormat ordinal)
		 */
		public DigestValue(int hashingAlgorithm, byte[] digest, int format) {
			this.hashingAlgorithm = hashingAlgorithm;
			// The array reference is stored as given, so later changes to the caller's array show
			// up here.
			this.digest = digest;
			this.format = format;
		}

		/**
		 * The KMIP hashing algorithm value.
		 */
		public int getValue() {
			return this.hashingAlgorithm;
		}

		public byte[] getDigest() {
			return this.digest;
		}

		public int getFormat() {
			return this.format;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof DigestValue)) {
				return false;
			}
			DigestValue o = (DigestValue) obj;
			// Arrays.equals compares contents, and two null digests count as equal.
			return this.hashingAlgorithm == o.hashingAlgorithm && this.format == o.format
					&& java.util.Arrays.equals(this.digest, o.digest);
		}

		public int hashCode() {
			// Format is left out of the hash; equal values still share digest and algorithm, so
			// they get equal hashes.
			return 31 * java.util.Arrays.hashCode(this.digest) + this.hashingAlgorithm;
		}

		public String toString() {
			return "hash=" + this.hashingAlgorithm + ";digest=" + toHexString(this.digest) + ";format=" + this.format;
		}
	}
}
