/*
 * Reports a failed database backup; a type code set after construction names the failing check or
 * step, and the constants DBNAME to ONLINE_BACK_NOT_ENABLED give the codes this class defines.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * Backing up the database failed; the exception type tells which check or step failed.
 */
public class BackupException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public BackupException() {
		super();
	}

	public BackupException(String messageID) {
		super(messageID);
	}

	public BackupException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public BackupException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public BackupException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public BackupException(Throwable cause) {
		super(cause);
	}

	/**
	 * These are instance fields, not static, so a caller reads them from an exception object; no
	 * constants are defined for 4 or 5.
	 */
	public final int DBNAME = 0;
	public final int BACKUPDIR = 1;
	public final int INVALIDPATH = 2;
	public final int NODISKSPACE = 3;
	public final int ONLINE_BACK_NOT_ENABLED = 6;

	/**
	 * Stays -1 until setExceptionType is called.
	 */
	private int exceptionType = -1;

	public int getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(int exceptionType) {
		this.exceptionType = exceptionType;
	}

}
