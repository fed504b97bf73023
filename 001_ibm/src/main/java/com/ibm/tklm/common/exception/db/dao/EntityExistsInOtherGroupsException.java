/*
 * Reports that an entity cannot be added because it already belongs to another group; it declares
 * no fields and passes every message ID, argument array and cause straight to
 * TklmDataStoreException, which handles the text.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * The entity is already a member of another group.
 */
public class EntityExistsInOtherGroupsException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public EntityExistsInOtherGroupsException() {
		super();
	}

	public EntityExistsInOtherGroupsException(String messageID) {
		super(messageID);
	}

	public EntityExistsInOtherGroupsException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public EntityExistsInOtherGroupsException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public EntityExistsInOtherGroupsException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public EntityExistsInOtherGroupsException(Throwable cause) {
		super(cause);
	}

}
