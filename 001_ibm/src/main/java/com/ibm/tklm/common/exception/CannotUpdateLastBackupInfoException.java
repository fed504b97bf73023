/*
 * Signals that a backup was written but the last-backup record was not updated; the constructors
 * only forward to KLMException.
 */
package com.ibm.tklm.common.exception;

/**
 * The backup was written, but the record of the last backup could not be updated.
 */
public class CannotUpdateLastBackupInfoException extends KLMException {

	private static final long serialVersionUID = 1L;

	public CannotUpdateLastBackupInfoException() {
		super();
	}

	public CannotUpdateLastBackupInfoException(String messageID) {
		super(messageID);
	}

	public CannotUpdateLastBackupInfoException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public CannotUpdateLastBackupInfoException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public CannotUpdateLastBackupInfoException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	/**
	 * A KLMException cause lends its message ID and arguments; any other cause lends its localized
	 * message.
	 */
	public CannotUpdateLastBackupInfoException(Throwable cause) {
		super(cause);
	}

}
