package com.ibm.tklm.common.vobjects.kmip.enums;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The attribute names that the certificate attribute command accepts, each with the KMIP
 * attribute it edits.
 */
public enum AttributeCmdName {
	NAME("Name", Attribute.Types.NAME),
	CRYPTO_PARAMS("CryptoParams", Attribute.Types.CRYPTOGRAPHIC_PARAMETERS),
	OBJECT_GROUP("ObjectGroup", Attribute.Types.OBJECT_GROUP),
	LINK("Link", Attribute.Types.LINK),
	APPLICATION_SPECIFIC_INFORMATION("ApplicationSpecificInformation", Attribute.Types.APPLICATION_SPECIFIC_INFORMATION),
	CONTACT_INFORMATION("ContactInformation", Attribute.Types.CONTACT_INFORMATION),
	CUSTOM_ATTRIBUTES("Custom", Attribute.Types.CUSTOM_ATTRIBUTES);

	private final String cmdName;
	private final Attribute.Types type;

	AttributeCmdName(String cmdName, Attribute.Types type) {
		this.cmdName = cmdName;
		this.type = type;
	}

	public String cmdName() {
		return this.cmdName;
	}

	/**
	 * The KMIP attribute name for a command attribute name, or null when there is none.
	 */
	public static String toAttrName(String cmdName) {
		// The match is an exact, case-sensitive comparison. A null cmdName never matches and
		// returns null.
		for (AttributeCmdName c : values()) {
			if (c.cmdName.equals(cmdName)) {
				// This returns the KMIP display name, so "CryptoParams" gives "Cryptographic
				// Parameters".
				return c.type.getName();
			}
		}
		return null;
	}
}
