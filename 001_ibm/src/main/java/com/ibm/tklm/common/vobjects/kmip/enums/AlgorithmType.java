package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP cryptographic algorithms; the ordinal is the KMIP 1.x protocol value.
 */
public enum AlgorithmType {
	/**
	 * Only append constants, because inserting or reordering shifts every later protocol value.
	 */
	UNUSED, DES, TRIPLE_DES, AES, RSA, DSA, ECDSA, HmacSHA1, HmacSHA224, HmacSHA256, HmacSHA384, HmacSHA512, HmacMD5,
	DH, ECDH, ECMQV, Blowfish, Camellia, CAST5, IDEA, MARS, RC2, RC4, RC5, SKIPJACK, Twofish, EC, ONE_TIME_PAD
}
