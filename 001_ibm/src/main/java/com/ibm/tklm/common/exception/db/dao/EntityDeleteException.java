package com.ibm.tklm.common.exception.db.dao;

/**
 * An entity (e.g. a key of a group) could not be deleted; carries the entity, the group and the cause.
 */
public class EntityDeleteException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public EntityDeleteException() {
		super();
	}

	public EntityDeleteException(String messageID) {
		super(messageID);
	}

	public EntityDeleteException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public EntityDeleteException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public EntityDeleteException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public EntityDeleteException(Throwable cause) {
		super(cause);
	}

	private String entityId;

	private String groupId;

	/**
	 * Kept apart from the cause: setEx sets this field every time, but sets the cause only while
	 * none is set.
	 */
	private Exception ex;

	private boolean groupDeleted;

	/**
	 * @param message the text of the failure
	 * @param groupDeleted whether the group itself was deleted
	 */
	public EntityDeleteException(String message, boolean groupDeleted) {
		super(message);
		// Only this constructor sets the flag; all others leave it false.
		this.groupDeleted = groupDeleted;
	}

	public boolean isGroupDeleted() {
		return groupDeleted;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public Exception getEx() {
		return ex;
	}

	public void setEx(Exception ex) {
		this.ex = ex;
		// A throwable's cause can be set only once, so a later setEx changes getEx but not
		// getCause.
		if (ex != null && getCause() == null)
			initCause(ex);
	}

}
