/*
 * Reports that a group could not be deleted, carrying the group ID and the underlying exception,
 * and builds its own text when no message ID was given.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * The group could not be deleted; carries the group and the cause.
 */
public class GroupDeleteException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public GroupDeleteException() {
		super();
	}

	public GroupDeleteException(String messageID) {
		super(messageID);
	}

	public GroupDeleteException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public GroupDeleteException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public GroupDeleteException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public GroupDeleteException(Throwable cause) {
		super(cause);
	}

	private String groupId;

	private Exception ex;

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
		// initCause refuses to replace a cause already present, so this check keeps an existing
		// cause and links ex only when none is set.
		if (ex != null && getCause() == null)
			initCause(ex);
	}

	@Override
	public String getMessage() {
		// E.g. group g1 with ex text locked gives "Group g1 could not be deleted: locked"; without
		// ex the colon part is left off.
		return (getMessageID() != null) ? super.getMessage() : "Group " + groupId + " could not be deleted"
				+ (ex != null ? ": " + ex.getMessage() : "");
	}

}
