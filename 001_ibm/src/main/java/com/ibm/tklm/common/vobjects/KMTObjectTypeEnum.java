package com.ibm.tklm.common.vobjects;

/**
 * The types of KMT objects (KMT_OBJECT.TYPE): the KMIP object type value less one, as the data
 * layer counts them (KMTObjectToClientSearch: symmetric keys 1, private keys 3).
 */
public enum KMTObjectTypeEnum {

	/**
	 * These numbers are stored values. Changing one shifts the type + 1 index that
	 * KMTObject.getTypeName reads.
	 */
	CERTIFICATE(0), SYMMETRICKEY(1), PUBLICKEY(2), PRIVATEKEY(3);

	private final int type;

	KMTObjectTypeEnum(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
