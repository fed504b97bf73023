package com.ibm.tklm.common.vobjects;

/**
 * The types of KMT objects (KMT_OBJECT.TYPE); the values are the KMIP object type values.
 */
public enum KMTObjectTypeEnum {

	CERTIFICATE(1), SYMMETRICKEY(2), PUBLICKEY(3), PRIVATEKEY(4);

	private final int type;

	KMTObjectTypeEnum(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
