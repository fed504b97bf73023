package com.ibm.tklm.common.exception.db.dao;

/**
 * The object (type, UUID or name) does not exist in the data store.
 */
public class ObjectDoesNotExistException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	/**
	 * The data store throws it so, and its callers compare the message ID (e.g. with CTGKM0914W):
	 * it carries the generic "object was not found" ID.
	 */
	public ObjectDoesNotExistException() {
		super("CTGKM1511E");
	}

	/**
	 * Callers that tell cases apart by message ID will see this ID in place of the generic one.
	 */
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
