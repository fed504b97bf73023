package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP revocation reason codes; the ordinal is the KMIP 1.x protocol value.
 */
public enum ReasonCodeType {
	/**
	 * Only append constants, because the ordinal is the protocol value.
	 */
	UNUSED, UNSPECIFIED, KEY_COMPROMISE, CA_COMPROMISE, AFFILIATION_CHANGED, SUPERSEDED, CESSATION_OF_OPERATION,
	PRIVILEGE_WITHDRAWN
}
