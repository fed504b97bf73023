/*
 * Describes the database part of a backup: the database type and version, the backup directory and
 * file paths, and two timestamps, all kept as given. The constructor sets the inherited backup
 * type to DATABASE, which is what tells this item apart from file items in the shared item
 * hierarchy. isLocalBackupFilePathAccessible checks the recorded file path against the local file
 * system.
 */
package com.ibm.tklm.common.vobjects;

import java.io.File;

/**
 * The database part of a backup: the database backup file and where it was taken.
 */
public class KLMBackupDatabaseItem extends KLMBackupItem {

	/**
	 * Holds a single constant; databaseType stays null until set.
	 */
	public enum DB_TYPE {
		DB2
	}

	private DB_TYPE databaseType;
	private String dbVersion;
	private String backupDirectoryPath;
	private String backupFilePath;
	private String backupTimestamp;
	private String rollforwardStopTime;

	public KLMBackupDatabaseItem() {
		// DATABASE from construction on, though the inherited setBackupType can still change it.
		setBackupType(BACKUP_TYPE.DATABASE);
	}

	/**
	 * True when the database backup file can be read from here.
	 */
	public boolean isLocalBackupFilePathAccessible() {
		// Asks the live file system on every call, so the answer can change between calls; false
		// for a null path, a missing file, or a file this process may not read.
		return backupFilePath != null && new File(backupFilePath).canRead();
	}

	public DB_TYPE getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(DB_TYPE databaseType) {
		this.databaseType = databaseType;
	}

	public String getDBVersion() {
		return dbVersion;
	}

	public void setDBVersion(String dbVersion) {
		this.dbVersion = dbVersion;
	}

	public String getBackupDirectoryPath() {
		return backupDirectoryPath;
	}

	public void setBackupDirectoryPath(String backupDirectoryPath) {
		this.backupDirectoryPath = backupDirectoryPath;
	}

	public String getBackupFilePath() {
		return backupFilePath;
	}

	public void setBackupFilePath(String backupFilePath) {
		this.backupFilePath = backupFilePath;
	}

	public String getBackupTimestamp() {
		return backupTimestamp;
	}

	public void setBackupTimestamp(String backupTimestamp) {
		this.backupTimestamp = backupTimestamp;
	}

	public String getRollforwardStopTime() {
		return rollforwardStopTime;
	}

	public void setRollforwardStopTime(String rollforwardStopTime) {
		this.rollforwardStopTime = rollforwardStopTime;
	}

	public String toString() {
		return "KLMBackupDatabaseItem [" + "databaseType=" + databaseType + ", "
				+ "dbVersion=" + dbVersion + ", "
				+ "backupDirectoryPath=" + backupDirectoryPath + ", "
				+ "backupFilePath=" + backupFilePath + ", "
				+ "backupTimestamp=" + backupTimestamp + ", "
				+ "rollforwardStopTime=" + rollforwardStopTime + "]";
	}
}
