package com.ibm.sklm.server.migrate.ekm21.backup.enums;

/**
 * KMIP digital signature algorithms, as the server's KMIP model numbers them
 * (com.ibm.tklm.common.vobjects.kmip.enums.DigitalSignatureAlgorithmType): the ordinal is the
 * KMIP 1.2 protocol value, EXTENDED marks the end of the defined values.
 */
public enum DigitalSignatureAlgorithmType {
	/**
	 * Do not reorder or insert constants, because the ordinal is the protocol value; for example,
	 * SHA256_WITH_RSA_ENCRYPTION is 5.
	 */
	UNUSED, MD2_WITH_RSA_ENCRYPTION, MD5_WITH_RSA_ENCRYPTION, SHA1_WITH_RSA_ENCRYPTION, SHA224_WITH_RSA_ENCRYPTION,
	SHA256_WITH_RSA_ENCRYPTION, SHA384_WITH_RSA_ENCRYPTION, SHA512_WITH_RSA_ENCRYPTION, RSASSA_PSS, DSA_WITH_SHA1,
	DSA_WITH_SHA224, DSA_WITH_SHA256, ECDSA_WITH_SHA1, ECDSA_WITH_SHA224, ECDSA_WITH_SHA256, ECDSA_WITH_SHA384,
	ECDSA_WITH_SHA512, EXTENDED
}
