package com.ibm.tklm.common.exception.db.dao;

import com.ibm.tklm.common.exception.KLMException;

/**
 * Base exception of the data store. Besides the message ID and arguments of KLMException it can
 * carry the kind, UUID and name of the object concerned.
 */
public class TklmDataStoreException extends KLMException {

	private static final long serialVersionUID = 1L;

	/** The kinds of objects of the data store */
	public enum OBJECT_TYPE {
		/**
		 * setObjectType stores the constant's name, so renaming a constant changes the texts built
		 * and any comparison with the stored string.
		 */
		KEY, CERTIFICATE, KEYSTORE, GROUP, GROUPMEMBER, DEVICE, DEVICETYPE, DEVICEAUDIT, MACHINETYPE,
		CLIENT, CLIENTKEYCERT, KMIP_TEMPLATE, OPAQUE_OBJECT, SECRET_DATA, OBJECT
	}

	private String objectUUID;

	private String objectName;

	/**
	 * Held as a string so an enum name and a free label can share one field.
	 */
	private String objectType;

	public TklmDataStoreException() {
		super();
	}

	public TklmDataStoreException(String messageID) {
		super(messageID);
	}

	public TklmDataStoreException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public TklmDataStoreException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public TklmDataStoreException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public TklmDataStoreException(Throwable cause) {
		super(cause);
	}

	public String getObjectUUID() {
		return objectUUID;
	}

	public void setObjectUUID(String objectUUID) {
		this.objectUUID = objectUUID;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	/**
	 * @return the kind of the object: an OBJECT_TYPE name, or the label a caller set
	 */
	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(OBJECT_TYPE objectType) {
		// A null enum clears the type, so getMessage then leaves the type out.
		this.objectType = (objectType == null) ? null : objectType.name();
	}

	/**
	 * @param objectType a label for the kind of the object (e.g. a translated text)
	 */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * Without a message ID the text names the exception and the object concerned.
	 */
	@Override
	public String getMessage() {
		// A message ID always takes precedence over the built text.
		if (getMessageID() != null)
			return super.getMessage();
		// Uses the runtime class, so a subclass that keeps this method shows its own name.
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		if (objectType != null)
			sb.append(" ").append(objectType);
		if (objectName != null)
			sb.append(" ").append(objectName);
		if (objectUUID != null)
			sb.append(" (").append(objectUUID).append(")");
		// E.g. DuplicateNameException, type KEY, name "k1", UUID "u-1", cause message "x" gives
		// "DuplicateNameException KEY k1 (u-1): x"; each unset part is left out.
		if (getCause() != null)
			sb.append(": ").append(getCause().getMessage());
		return sb.toString();
	}
}
