/*
 * Holds one conflict-resolution change as a serializable bean of plain getters and setters. The
 * object and change kinds are plain ints meant to carry the ordinals of the nested ObjectType and
 * ChangeType enums, with -1 meaning unset. The five-argument constructor fills every field except
 * uuid, which the caller supplies afterwards through setUuid.
 */
package com.ibm.tklm.server.db.vobjects;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Row of KMT_CONFLICT_CHANGES: a change made while resolving a replication conflict (which object,
 * which attribute, old and new value, when).
 */
public class ConflictChange implements Serializable {

	private static final long serialVersionUID = 996585392049032051L;

	/**
	 * Stored by ordinal: append only.
	 */
	public enum ObjectType {
		/**
		 * Ordinals here are KEY=0, CERTIFICATE=1, DEVICE=2; a constant inserted before an existing
		 * one would change the meaning of rows already stored.
		 */
		KEY, CERTIFICATE, DEVICE
	}

	/**
	 * Stored by ordinal: append only.
	 */
	public enum ChangeType {
		UUID, ALIAS, SERIALNUMBER
	}

	private String uuid;
	/**
	 * -1 matches no enum ordinal, so an object built with the no-argument constructor shows it has
	 * no object or change type.
	 */
	private int objectType = -1;
	private int changeType = -1;
	private String oldValue;
	private String newValue;
	private Timestamp changeTime;

	public ConflictChange() {
	}

	public ConflictChange(int objectType, int changeType, String oldValue, String newValue, Timestamp changeTime) {
		this.objectType = objectType;
		this.changeType = changeType;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.changeTime = changeTime;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public int getChangeType() {
		return changeType;
	}

	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public Timestamp getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(Timestamp changeTime) {
		this.changeTime = changeTime;
	}

	public String toString() {
		return "ConflictChange [" + "uuid=" + uuid + ", "
				+ "objectType=" + objectType + ", "
				+ "changeType=" + changeType + ", "
				+ "oldValue=" + oldValue + ", "
				+ "newValue=" + newValue + ", "
				+ "changeTime=" + changeTime + "]";
	}
}
