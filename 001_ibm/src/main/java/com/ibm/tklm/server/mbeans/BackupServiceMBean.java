package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMBackup;

import java.util.Collection;
import java.util.Date;

/**
 * Management interface for starting backups and restores and then polling their state.
 */
public interface BackupServiceMBean {
	public static final String ID = "BackupServiceMBeanId";

	/**
	 * Returns an int result; progress and outcome are then read through the polling methods below.
	 */
	public int backup(String backupDir, String password, String description, String userName, Boolean includeKeys) throws KLMException ;
	public boolean isBackupRunning() throws KLMException;
	public int getBackupProgress() throws KLMException;
	/**
	 * Takes the user name, like getRestoreResult, so the result lookup is made for a given user.
	 */
	public int getBackupResult(String userName) throws KLMException ;
	public String getBackupFileName() throws KLMException ;
	/**
	 * Needs the same password that was given to backup for the file.
	 */
	public int restore(String backupFile, String password) throws KLMException;
	public boolean isRestoreRunning() throws KLMException;
	public int getRestoreProgress() throws KLMException;
	public int getRestoreResult(String userName) throws KLMException ;
	public String getRestoreFileName() throws KLMException;
	public Collection<KLMBackup> listBackups(String backupDir) throws KLMException ;
	public void delete(String backupFile) throws KLMException ;
	public boolean existKeyCertWithNoBackup() throws KLMException;
	public Date getLastBackupDate() throws KLMException;
	public boolean getBackupKeyCertBeforeServing() throws KLMException;
}
