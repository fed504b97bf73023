/*
 * Signals that the requested object is absent; it is distinct from the data-store
 * ObjectDoesNotExistException, which extends TklmDataStoreException, so neither catch clause
 * covers the other.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * The object was not found (KMIP Item Not Found).
 */
public class ItemNotFoundException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public ItemNotFoundException() {
		super();
	}

	public ItemNotFoundException(String messageID) {
		super(messageID);
	}

	public ItemNotFoundException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public ItemNotFoundException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public ItemNotFoundException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public ItemNotFoundException(Throwable cause) {
		super(cause);
	}

}
