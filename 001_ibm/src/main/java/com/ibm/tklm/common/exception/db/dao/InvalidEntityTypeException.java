/*
 * Reports a row whose entity type is not among the expected ones; found and expected types are set
 * after construction and, when no message ID was given, go into the text.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * A row has an entity type other than the ones expected.
 */
public class InvalidEntityTypeException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public InvalidEntityTypeException() {
		super();
	}

	public InvalidEntityTypeException(String messageID) {
		super(messageID);
	}

	public InvalidEntityTypeException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public InvalidEntityTypeException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public InvalidEntityTypeException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public InvalidEntityTypeException(Throwable cause) {
		super(cause);
	}

	private int foundType;

	/**
	 * Stored as given, without copying; foundType stays 0 and this array null until their setters
	 * are called.
	 */
	private int[] expectedTypes;

	public int getFoundType() {
		return foundType;
	}

	public void setFoundType(int foundType) {
		this.foundType = foundType;
	}

	public int[] getExpectedTypes() {
		return expectedTypes;
	}

	public void setExpectedTypes(int[] expectedTypes) {
		this.expectedTypes = expectedTypes;
	}

	@Override
	public String getMessage() {
		// E.g. found 3 with expected {1, 2} gives "Entity type 3 found, expected one of [1, 2]"; a
		// null array prints as null.
		return (getMessageID() != null) ? super.getMessage() : "Entity type " + foundType + " found, expected one of "
				+ java.util.Arrays.toString(expectedTypes);
	}

}
