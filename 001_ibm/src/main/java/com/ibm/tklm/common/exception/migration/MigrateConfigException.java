/*
 * Raised by the migration when a needed file or setting is absent or unusable; it extends
 * KLMException directly, so it is neither a data-store nor a KMIP exception, and its constructors
 * forward their arguments unchanged.
 */
package com.ibm.tklm.common.exception.migration;

import com.ibm.tklm.common.exception.KLMException;

/**
 * A file or setting that the migration reads is missing or not usable.
 */
public class MigrateConfigException extends com.ibm.tklm.common.exception.KLMException {

	private static final long serialVersionUID = 1L;

	public MigrateConfigException() {
		super();
	}

	public MigrateConfigException(String messageID) {
		super(messageID);
	}

	public MigrateConfigException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public MigrateConfigException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public MigrateConfigException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public MigrateConfigException(Throwable cause) {
		super(cause);
	}

}
