package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * The enumerations of the KMIP Cryptographic Parameters structure; in each the ordinal is the
 * KMIP 1.x protocol value.
 */
public class ParameterTypes {

	/**
	 * Only a holder for the nested enums, so it is never instantiated.
	 */
	private ParameterTypes() {
	}

	public enum BlockCipherModeType {
		UNUSED, CBC, ECB, PCBC, CFB, OFB, CTR, CMAC, CCM, GCM, CBC_MAC, XTS, AES_KEY_WRAP_PADDING, NIST_KEY_WRAP,
		X9_102_AESKW, X9_102_TDKW, X9_102_AKW1, X9_102_AKW2
	}

	public enum PaddingType {
		UNUSED, NONE, OAEP, PKCS5, SSL3, ZEROS, ANSI_X9_23, ISO_10126, PKCS1_V1_5, X9_31, PSS
	}

	/**
	 * This is a different type from enums.HashAlgorithmType despite the same constants, so values
	 * must be converted by name or ordinal.
	 */
	public enum HashAlgorithmType {
		UNUSED, MD2, MD4, MD5, SHA1, SHA224, SHA256, SHA384, SHA512, RIPEMD160, TIGER, WHIRLPOOL
	}

	public enum RoleType {
		UNUSED, BDK, CVK, DEK, MKAC, MKSMC, MKSMI, MKDAC, MKDN, MKCP, MKOTH, KEK, MAC16609, MAC97971, MAC97972, MAC97973,
		MAC97974, MAC97975, ZPK, PVKIBM, PVKPVV, PVKOTH
	}
}
