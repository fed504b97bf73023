/*
 * Reports a failed database restore; besides the KLMException message it carries an integer type
 * code that the thrower sets after construction to tell which check or step failed.
 */
package com.ibm.tklm.common.exception.db;

import com.ibm.tklm.common.exception.KLMException;

/**
 * Restoring the database failed; the exception type tells which check or step failed.
 */
public class RestoreException extends com.ibm.tklm.common.exception.KLMException {

	private static final long serialVersionUID = 1L;

	public RestoreException() {
		super();
	}

	public RestoreException(String messageID) {
		super(messageID);
	}

	public RestoreException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public RestoreException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public RestoreException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public RestoreException(Throwable cause) {
		super(cause);
	}

	/**
	 * Stays -1 until setExceptionType is called, so -1 means no type was recorded.
	 */
	private int exceptionType = -1;

	public int getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(int exceptionType) {
		this.exceptionType = exceptionType;
	}

}
