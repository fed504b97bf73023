package com.ibm.tklm.common.vobjects.kmip;

/**
 * Separators used when KMIP attribute values are written as text.
 */
public enum KMIPAttributeSyntax {
	COMMA(","), SPACE(" ");

	/**
	 * The separator text itself; name() gives COMMA or SPACE, while value() gives "," or " ".
	 */
	private final String value;

	KMIPAttributeSyntax(String value) {
		this.value = value;
	}

	public String value() {
		return this.value;
	}
}
