package com.ibm.tklm.common.keystore;

/**
 * The protection of the server trust store file.
 */
public class TrustStore {

	/**
	 * The trust store password; the same placeholder the migration code opens the trust stores
	 * with.
	 */
	private static final String TRUST_STORE_PWD = "CHANGE_ME_TRUSTSTORE_PASSWORD";

	private TrustStore() {
	}

	/**
	 * Each call returns a new array, so a caller may clear it without affecting later callers.
	 */
	public static char[] getPassword() {
		return TRUST_STORE_PWD.toCharArray();
	}
}
