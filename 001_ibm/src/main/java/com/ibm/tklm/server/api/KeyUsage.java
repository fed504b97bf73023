/*
 * Defines int constants naming key usages in three consecutive ranges: symmetric usages 0 to 4,
 * private-key usages 5 to 9 and public-key usages 10 to 24. The numbers run without gaps or
 * repeats, so a value alone shows its group; for example 12 lies between 10 and 24, so it is a
 * public usage.
 */
package com.ibm.tklm.server.api;

/**
 * The KeyUsage interface contains the KLM types of key usages
 * 
 */
public interface KeyUsage {
	
	/* Basic or general key types starting with symmetric */
	public static final int symmetric_authentication_key = 0;
	public static final int storage_encryption_key = 1;
	public static final int symmetric_communication_encryption_key = 2;
	public static final int symmetric_transport_key = 3;
	public static final int symmetric_master_key = 4;
	
	/* Key types starting with private */
	public static final int private_signature_key = 5;
	public static final int private_authentication_key = 6;
	public static final int private_storage_encryption_key = 7;
	public static final int private_communication_encryption_key = 8;
	public static final int private_transport_key = 9;
	
	/* key types starting with public */
	public static final int public_signature_key = 10;
	/**
	 * Public usages start at 10, one past the last private value, 9.
	 */
	public static final int public_nonRepudiation_key = 11;
	public static final int public_keyEncipherment_key = 12;
	public static final int public_dataEncipherment_key = 13;
	public static final int public_keyAgreement_key = 14;
	public static final int public_keyCertSign_key = 15;
	public static final int public_cRLSign_key = 16;
	public static final int public_encipherOnly_key = 17;
	public static final int public_decipherOnly_key = 18;
	public static final int public_TLS_WWW_server_authentication_key = 19;
	public static final int public_TLS_WWW_client_authentication_key = 20;
	public static final int public_codeSigning_key = 21;
	public static final int public_emailProtection_key = 22;
	public static final int public_timeStamping_key = 23;
	/**
	 * 24 is the highest value, and any added constant needs an unused number to keep all values
	 * distinct.
	 */
	public static final int public_OCSPSigning_key = 24;
	
}
