package com.ibm.tklm.common.exception.db.dao;

/**
 * A value the operation needs (a column of a table) was not supplied.
 */
public class AttributeNotFoundException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public AttributeNotFoundException() {
		super();
	}

	public AttributeNotFoundException(String messageID) {
		super(messageID);
	}

	public AttributeNotFoundException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public AttributeNotFoundException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public AttributeNotFoundException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public AttributeNotFoundException(Throwable cause) {
		super(cause);
	}

	private String tableName;

	private String attributeName;

	private String operation;

	/**
	 * @param tableName the table (or table:column) that needs the value
	 * @param attributeName the attribute (column) that is missing
	 * @param operation the operation, e.g. create
	 */
	public AttributeNotFoundException(String tableName, String attributeName, String operation) {
		// No message ID is set here, so getMessage builds an English text instead. For example,
		// ("KEYS", "ALIAS", "create") gives "Attribute ALIAS of KEYS not supplied for create".
		super();
		this.tableName = tableName;
		this.attributeName = attributeName;
		this.operation = operation;
	}

	public String getTableName() {
		return tableName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getOperation() {
		return operation;
	}

	@Override
	public String getMessage() {
		// Once a message ID is set, for example through setMessageID, the inherited text replaces
		// the English one.
		return (getMessageID() != null) ? super.getMessage() : "Attribute " + attributeName + " of " + tableName
				+ " not supplied for " + operation;
	}

}
