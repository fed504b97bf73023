/*
 * Stops the migration when the source keystore is hardware-based; like MigrateConfigException it
 * extends KLMException directly and only forwards constructor arguments, so the two migration
 * failures differ only by type.
 */
package com.ibm.tklm.common.exception.migration;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The keystore to migrate is a hardware keystore, which the migration does not handle.
 */
public class MigrateHWKeystoreException extends com.ibm.tklm.common.exception.KLMException {

	/**
	 * Fixed value; altering it breaks reading instances serialized earlier.
	 */
	private static final long serialVersionUID = 1L;

	public MigrateHWKeystoreException() {
		super();
	}

	public MigrateHWKeystoreException(String messageID) {
		super(messageID);
	}

	public MigrateHWKeystoreException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public MigrateHWKeystoreException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public MigrateHWKeystoreException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public MigrateHWKeystoreException(Throwable cause) {
		super(cause);
	}

}
