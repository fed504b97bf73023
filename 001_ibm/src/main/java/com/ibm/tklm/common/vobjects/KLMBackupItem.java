package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * One item of a backup file (a jar entry): what it holds and how it was backed up.
 */
public class KLMBackupItem implements Serializable {

	/**
	 * Changing this value makes previously serialized items unreadable.
	 */
	private static final long serialVersionUID = 972430590595205299L;

	public enum ITEM_TYPE {
		UNKNOWN, KEYSTORE, CONFIG, META_DATA;

		/**
		 * The constant with this name, UNKNOWN for any other name.
		 */
		public static ITEM_TYPE getITEM_TYPE(String name) {
			for (ITEM_TYPE t : values()) {
				// The match is exact and case-sensitive: null or "keystore" gives UNKNOWN, and
				// there is never an exception, unlike valueOf.
				if (t.name().equals(name)) {
					return t;
				}
			}
			return UNKNOWN;
		}
	}

	public enum BACKUP_TYPE {
		UNKNOWN, DATABASE, FILE;

		/**
		 * The constant with this name, UNKNOWN for any other name.
		 */
		public static BACKUP_TYPE getBACKUP_TYPE(String name) {
			for (BACKUP_TYPE t : values()) {
				// Same rule as getITEM_TYPE: an unknown name or null gives UNKNOWN.
				if (t.name().equals(name)) {
					return t;
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * Both types start as UNKNOWN. The subclasses set the backup type in their constructors.
	 */
	private ITEM_TYPE itemType = ITEM_TYPE.UNKNOWN;
	private BACKUP_TYPE backupType = BACKUP_TYPE.UNKNOWN;
	private String jarEntryName;

	public ITEM_TYPE getItemType() {
		return itemType;
	}

	public void setItemType(ITEM_TYPE itemType) {
		this.itemType = itemType;
	}

	public BACKUP_TYPE getBackupType() {
		return backupType;
	}

	public void setBackupType(BACKUP_TYPE backupType) {
		this.backupType = backupType;
	}

	public String getJarEntryName() {
		return jarEntryName;
	}

	public void setJarEntryName(String jarEntryName) {
		this.jarEntryName = jarEntryName;
	}

	public String toString() {
		return "KLMBackupItem [" + "itemType=" + itemType + ", "
				+ "backupType=" + backupType + ", "
				+ "jarEntryName=" + jarEntryName + "]";
	}
}
