package com.ibm.tklm.common.exception.db.dao;

/**
 * The object (type, UUID or name) does not exist in the data store.
 */
public class ObjectDoesNotExistException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public ObjectDoesNotExistException() {
		super();
	}

	public ObjectDoesNotExistException(String messageID) {
		super(messageID);
	}

	public ObjectDoesNotExistException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public ObjectDoesNotExistException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public ObjectDoesNotExistException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public ObjectDoesNotExistException(Throwable cause) {
		super(cause);
	}

}
