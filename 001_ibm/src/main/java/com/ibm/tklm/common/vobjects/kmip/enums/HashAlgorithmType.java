package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP hashing algorithms; the ordinal is the KMIP 1.x protocol value. The names are the JCA
 * message digest names where one exists.
 */
public enum HashAlgorithmType {
	/**
	 * Only append constants, because the ordinal is the value sent on the wire.
	 */
	UNUSED, MD2, MD4, MD5, SHA1, SHA224, SHA256, SHA384, SHA512, RIPEMD160, TIGER, WHIRLPOOL
}
