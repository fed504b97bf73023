/*
 * Wraps a failed SQL statement; the thrower copies the SQL state, error code and the database's
 * localized text into fields through the setters, and getErrorCode reports the stored code instead
 * of the inherited one.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * An SQL statement of the data store failed; carries the SQL state, the error code and the database's own message.
 */
public class TklmStoreSqlException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public TklmStoreSqlException() {
		super();
	}

	public TklmStoreSqlException(String messageID) {
		super(messageID);
	}

	public TklmStoreSqlException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public TklmStoreSqlException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public TklmStoreSqlException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public TklmStoreSqlException(Throwable cause) {
		super(cause);
	}

	private String sqlState;

	private String localizedRdbmsMessage;

	private int sqlErrorCode;

	public String getSqlState() {
		return sqlState;
	}

	public void setSqlState(String sqlState) {
		this.sqlState = sqlState;
	}

	public String getLocalizedRdbmsMessage() {
		return localizedRdbmsMessage;
	}

	public void setLocalizedRdbmsMessage(String localizedRdbmsMessage) {
		this.localizedRdbmsMessage = localizedRdbmsMessage;
	}

	@Override
	public int getErrorCode() {
		// Returns 0 until setErrorCode runs, because the int field starts at zero, so a zero here
		// can also mean the code was never set.
		return sqlErrorCode;
	}

	public void setErrorCode(int errorCode) {
		this.sqlErrorCode = errorCode;
	}

}
