package com.ibm.tklm.common.vobjects.kmip;

import java.io.Serializable;
import java.util.BitSet;

/**
 * A set of KMIP cryptographic usages. Usage i stands for the mask bit 1 << i; the text form has
 * one '0' or '1' character per usage, in Usage order.
 */
public class UsageSet implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int CRYPTO_USAGE_SIGN = 0x01;
	public static final int CRYPTO_USAGE_VERIFY = 0x02;
	public static final int CRYPTO_USAGE_ENCRYPT = 0x04;
	public static final int CRYPTO_USAGE_DECRYPT = 0x08;
	/**
	 * The MAC bits are 1 << 7 and 1 << 8, which match the ordinals of KMIP_MAC_GENERATE and
	 * KMIP_MAC_VERIFY in Usage.
	 */
	public static final int CRYPTO_USAGE_MAC_GENERATE = 0x80;
	public static final int CRYPTO_USAGE_MAC_VERIFY = 0x100;

	/**
	 * The KMIP 1.x cryptographic usages, in mask bit order.
	 */
	public enum Usage {
		/**
		 * Order is bit order: inserting or moving a constant changes every mask and every text
		 * form. The 20 usages fit in an int.
		 */
		SIGN, VERIFY, ENCRYPT, DECRYPT, WRAP, UNWRAP, EXPORT, KMIP_MAC_GENERATE, KMIP_MAC_VERIFY, DERIVE,
		KMIP_CONTENT_COMMIT, KMIP_KEY_AGREEMENT, KMIP_CERTIFICATE_SIGN, KMIP_CRL_SIGN, GENERATE_CRYPTOGRAM,
		VALIDATE_CRYPTOGRAM, TRANSLATE_ENCRYPT, TRANSLATE_DECRYPT, TRANSLATE_WRAP, TRANSLATE_UNWRAP
	}

	private final BitSet bits = new BitSet(Usage.values().length);
	/**
	 * Set only by the String constructor. A set built any other way gives mask 0 when nothing is
	 * set.
	 */
	private boolean empty;

	public UsageSet() {
	}

	/**
	 * From a KMIP usage mask.
	 */
	public UsageSet(int mask) {
		// Bits above the 20 usages are dropped, e.g. mask 0x100001 keeps only SIGN.
		for (int i = 0; i < Usage.values().length; i++) {
			if ((mask & (1 << i)) != 0) {
				this.bits.set(i);
			}
		}
	}

	/**
	 * From the text form; an empty text gives a set whose mask is -1 (no value).
	 */
	public UsageSet(String bitString) {
		this.empty = bitString.length() == 0;
		// bitString must not be null. Characters past the 20th are ignored, and any character
		// other than '1' counts as unset, e.g. "1001" gives SIGN and DECRYPT, mask 9.
		for (int i = 0; i < bitString.length() && i < Usage.values().length; i++) {
			if (bitString.charAt(i) == '1') {
				this.bits.set(i);
			}
		}
	}

	public void set(Usage usage) {
		this.bits.set(usage.ordinal());
	}

	public boolean get(Usage usage) {
		return this.bits.get(usage.ordinal());
	}

	public void set(int usageOrdinal) {
		// No range check here: an ordinal of 20 or more is kept and counts in getAsInt, but not in
		// toString.
		this.bits.set(usageOrdinal);
	}

	/**
	 * The KMIP usage mask, or -1 when the set was read from an empty text.
	 */
	public int getAsInt() {
		if (this.empty) {
			return -1;
		}
		int mask = 0;
		for (int i = this.bits.nextSetBit(0); i >= 0; i = this.bits.nextSetBit(i + 1)) {
			mask |= 1 << i;
		}
		return mask;
	}

	public boolean equals(Object o) {
		// Compares bits only, so a set read from empty text equals a new set, although their
		// getAsInt values are -1 and 0.
		return o instanceof UsageSet && this.bits.equals(((UsageSet) o).bits);
	}

	public int hashCode() {
		return this.bits.hashCode();
	}

	/**
	 * The text form: one character per usage, '1' when it is in the set.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(Usage.values().length);
		for (int i = 0; i < Usage.values().length; i++) {
			sb.append(this.bits.get(i) ? '1' : '0');
		}
		return sb.toString();
	}
}
