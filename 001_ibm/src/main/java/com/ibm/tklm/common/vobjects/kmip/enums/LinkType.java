package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP link types. The protocol value (0x101 for CERTIFICATE ...) is the pseudo-ordinal,
 * 0x100 plus the ordinal.
 */
public enum LinkType {
	UNUSED, CERTIFICATE, PUBLIC_KEY, PRIVATE_KEY, DERIVATION_BASE_OBJECT, DERIVED_KEY, REPLACEMENT_OBJECT,
	REPLACED_OBJECT, PARENT, CHILD, PREVIOUS, NEXT;

	private static final int BASE = 0x100;

	public int getPseudoOrdinal() {
		return BASE + ordinal();
	}

	/**
	 * The link type with the given protocol value, or null.
	 */
	public static LinkType fromPseudoOrdinal(int value) {
		int i = value - BASE;
		// For example, 0x103 gives index 3, which is PRIVATE_KEY. Values below 0x100 or above
		// 0x10B return null, and 0x100 returns UNUSED.
		return (i >= 0 && i < values().length) ? values()[i] : null;
	}
}
