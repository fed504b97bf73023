/*
 * Reports an optimistic-locking clash: the row's version in the store differs from the version the
 * update request was based on.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * The row was changed by someone else since it was read.
 */
public class ConcurrentUpdateException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	/**
	 * Both versions default to 0 until their setters are called; e.g. a stored version 5 against a
	 * request version 4 means the row changed after it was read.
	 */
	private int versionInStore;
	private int versionInUpdateRequest;

	public ConcurrentUpdateException() {
		super();
	}

	public ConcurrentUpdateException(String messageID) {
		super(messageID);
	}

	public ConcurrentUpdateException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public ConcurrentUpdateException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public ConcurrentUpdateException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public ConcurrentUpdateException(Throwable cause) {
		super(cause);
	}

	public void setVersionInStore(int versionInStore) {
		this.versionInStore = versionInStore;
	}

	public void setVersionInUpdateRequest(int versionInUpdateRequest) {
		this.versionInUpdateRequest = versionInUpdateRequest;
	}

}
