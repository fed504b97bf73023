/*
 * Every method takes the caller's KLMUserSession first and declares KLMException. backup and
 * restore take their paths and passwords as plain Strings and return an int, while the result
 * calls look a run up by an id String and listBackups takes a backup directory path.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.sklm.server.migrate.manifest.schema.Backup;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.Collection;
import java.util.Date;

/**
 * Service contract for backup and restore. Backup and restore run as tasks; the progress and
 * result calls report on the one that is running or last ran. BackupServiceImpl implements it.
 */
public interface BackupServiceSpi {

	/**
	 * replica is a Boolean object, so an implementation may receive null; backupDir and
	 * databaseBackupDirectory are separate path arguments.
	 */
	public abstract int backup(KLMUserSession user, String description, String backupDir,
			String databaseBackupDirectory, String encryptionPassword, Boolean replica)
			throws KLMException;

	public abstract int getBackupProgress(KLMUserSession user) throws KLMException;

	public abstract int getBackupResult(KLMUserSession user, String backupId) throws KLMException;

	public abstract boolean isBackupRunning(KLMUserSession user) throws KLMException;

	/**
	 * password is a plain String; restore and getRestoreResult mirror backup and getBackupResult.
	 */
	public abstract int restore(KLMUserSession user, String backupFilePath, String password)
			throws KLMException;

	public abstract int getRestoreProgress(KLMUserSession user) throws KLMException;

	public abstract int getRestoreResult(KLMUserSession user, String restoreId) throws KLMException;

	public abstract boolean isRestoreRunning(KLMUserSession user) throws KLMException;

	public abstract Collection<Backup> listBackups(KLMUserSession user, String backupDir)
			throws KLMException;

	/**
	 * delete takes a backup file path, the same kind of argument restore takes, not an id.
	 */
	public abstract void delete(KLMUserSession user, String backupFilePath) throws KLMException;

	public abstract String getBackupFileName(KLMUserSession user) throws KLMException;

	public abstract String getRestoreFileName(KLMUserSession user) throws KLMException;

	public abstract boolean existKeyCertWithNoBackup(KLMUserSession user) throws KLMException;

	public abstract Date getLastBackupDate(KLMUserSession user) throws KLMException;

}
