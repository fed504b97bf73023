/*
 * Declares a management interface for starting backups and restores, polling whether each is
 * running, its progress and its result by task id, and listing, deleting and checking backups.
 * Every method can throw KLMException.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMBackup;

import java.util.Collection;
import java.util.Date;

public interface BackupServiceMBean {
	public static final String ID = "BackupServiceMBeanId";

	/**
	 * Returns an int, while getBackupResult takes its task id as a String; replica is a boxed
	 * Boolean, so callers may pass null.
	 */
	public int backup(String description, String backupDirectory, String databaseBackupDirectory, String password, Boolean replica) throws KLMException ;
	public boolean isBackupRunning() throws KLMException;
	public int getBackupProgress() throws KLMException;
	/**
	 * Takes the backup task id, as getRestoreResult takes the restore task id.
	 */
	public int getBackupResult(String backupTaskId) throws KLMException ;
	public String getBackupFileName() throws KLMException ;
	/**
	 * Takes a file and password rather than directories, and returns an int like backup.
	 */
	public int restore(String backupFile, String password) throws KLMException;
	public boolean isRestoreRunning() throws KLMException;
	public int getRestoreProgress() throws KLMException;
	public int getRestoreResult(String restoreTaskId) throws KLMException ;
	public String getRestoreFileName() throws KLMException;
	public Collection<KLMBackup> listBackups(String backupDir) throws KLMException ;
	public void delete(String backupFile) throws KLMException ;
	public boolean existKeyCertWithNoBackup() throws KLMException;
	public Date getLastBackupDate() throws KLMException;
	public boolean getBackupKeyCertBeforeServing() throws KLMException;
}
