package com.ibm.tklm.common.exception.kmip;

/**
 * No key group of the given name exists.
 */
public class InvalidKeyGroupNameException extends KMIPException {

	private static final long serialVersionUID = 1L;

	/** The message of this exception; its argument is the key group name */
	public static final String MESSAGE_ID = "CTGKM0409E";

	/**
	 * @param keyGroupName the name that was not found
	 */
	public InvalidKeyGroupNameException(String keyGroupName) {
		// The only constructor, so this exception always carries this message ID, the name as its
		// one token, and no cause.
		super(MESSAGE_ID, new Object[] { keyGroupName });
	}

}
