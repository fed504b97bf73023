package com.ibm.tklm.common.exception.db.dao;

/**
 * A key group cannot have the name of an existing key alias.
 */
public class KeyGroupCannotBeKeyAliasException extends TklmDataStoreException {

	/**
	 * Only the constructor taking tokens fixes the message ID; the others take it from the caller.
	 */
	private static final long serialVersionUID = 1L;

	public KeyGroupCannotBeKeyAliasException() {
		super();
	}

	public KeyGroupCannotBeKeyAliasException(String messageID) {
		super(messageID);
	}

	public KeyGroupCannotBeKeyAliasException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public KeyGroupCannotBeKeyAliasException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public KeyGroupCannotBeKeyAliasException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public KeyGroupCannotBeKeyAliasException(Throwable cause) {
		super(cause);
	}

	/** The message of this exception; its argument is the group name */
	public static final String MESSAGE_ID = "CTGKM0443E";

	/**
	 * @param tokens the key group name
	 */
	public KeyGroupCannotBeKeyAliasException(Object[] tokens) {
		// The tokens are passed on as they are; the group name is expected as the first one.
		super(MESSAGE_ID, tokens);
	}

}
