package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP object states; the ordinal is the KMIP 1.x protocol value.
 */
public enum StateType {
	/**
	 * Only append constants, because the ordinal is the protocol value.
	 */
	UNUSED, PRE_ACTIVE, ACTIVE, DEACTIVATED, COMPROMISED, DESTROYED, DESTROYED_COMPROMISED
}
