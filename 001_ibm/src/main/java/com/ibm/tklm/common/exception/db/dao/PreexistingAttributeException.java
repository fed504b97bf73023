/*
 * Raised when an attribute to add is already on the object; each constructor forwards its
 * arguments unchanged to TklmDataStoreException, and the class adds no state.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * The object already has the attribute that was to be added.
 */
public class PreexistingAttributeException extends TklmDataStoreException {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public PreexistingAttributeException() {
		super();
	}

	public PreexistingAttributeException(String messageID) {
		super(messageID);
	}

	public PreexistingAttributeException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public PreexistingAttributeException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public PreexistingAttributeException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public PreexistingAttributeException(Throwable cause) {
		super(cause);
	}

}
