/*
 * Reports that an object lacks the attribute instance at a given index; the five-argument
 * constructor fills the CTGKM0926E arguments and also keeps index, attribute name and operation as
 * fields, while UUID and object name go to setters inherited from TklmDataStoreException.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * The object has no instance of the attribute at the given index.
 */
public class AttributeInstanceNotFoundException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public AttributeInstanceNotFoundException() {
		super();
	}

	public AttributeInstanceNotFoundException(String messageID) {
		super(messageID);
	}

	public AttributeInstanceNotFoundException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public AttributeInstanceNotFoundException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public AttributeInstanceNotFoundException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public AttributeInstanceNotFoundException(Throwable cause) {
		super(cause);
	}

	/** The message of this exception: operation, index, UUID, object name, attribute name */
	public static final String MESSAGE_ID = "CTGKM0926E";

	private Integer valueIndex;

	private String attributeName;

	private String operation;

	public AttributeInstanceNotFoundException(Integer valueIndex, String uuid, String objectName,
			String attributeName, String operation) {
		// Arguments follow the message order; a null index becomes an empty string, so index 2
		// with operation update gives tokens starting {update, 2, ...}, and without an index that
		// slot is blank instead of null.
		super(MESSAGE_ID, new Object[] { operation, (valueIndex == null) ? "" : valueIndex, uuid, objectName,
				attributeName });
		this.valueIndex = valueIndex;
		this.attributeName = attributeName;
		this.operation = operation;
		setObjectUUID(uuid);
		setObjectName(objectName);
	}

	public Integer getValueIndex() {
		return valueIndex;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getOperation() {
		return operation;
	}

}
