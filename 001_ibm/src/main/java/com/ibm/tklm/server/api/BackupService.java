/*
 * Fronts backup and restore work for a KLMUserSession by forwarding each call to the
 * BackupServiceSpi given at construction. The methods mirror each other for the two jobs. One call
 * runs the job, and others ask whether it is running, its progress, its result by task id and the
 * file name in use. Listing, deleting, the last backup date and the check for keys or certificates
 * without a backup complete the set, all as direct pass-throughs.
 */
package com.ibm.tklm.server.api;

import com.ibm.sklm.server.migrate.manifest.schema.Backup;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.BackupServiceSpi;

import java.util.Collection;
import java.util.Date;

public class BackupService implements KLMService {

	private BackupServiceSpi spi;

	BackupService(BackupServiceSpi spi) {		
		this.spi = spi;
	}
	
	/**
	 * replica is a boxed Boolean, so a null reaches the SPI as given. The encryption password
	 * travels as a plain String.
	 */
	public int backup(KLMUserSession usrSession, String description, String backupDir, String databaseBackupDirectory, String encryptionPassword, Boolean replica) throws KLMException{
		return spi.backup(usrSession, description, backupDir, databaseBackupDirectory, encryptionPassword, replica);
	}
	
	public int restore(KLMUserSession usrSession, String backupFileName, String restorePassword) throws KLMException{
		return spi.restore(usrSession, backupFileName, restorePassword);
	}
	
	public boolean isBackupRunning(KLMUserSession usrSession) throws KLMException{
		return spi.isBackupRunning(usrSession);
	}

	public int getBackupProgress(KLMUserSession usrSession) throws KLMException{
		return spi.getBackupProgress(usrSession);
	}
	
	/**
	 * backupTaskId is a String while backup returns an int, so any link between the two is left to
	 * the caller and the SPI.
	 */
	public int getBackupResult(KLMUserSession usrSession, String backupTaskId) throws KLMException{
		return spi.getBackupResult(usrSession, backupTaskId);
	}

	public boolean isRestoreRunning(KLMUserSession usrSession) throws KLMException{
		return spi.isRestoreRunning(usrSession);
	}
	
	public int getRestoreProgress(KLMUserSession usrSession) throws KLMException{
		return spi.getRestoreProgress(usrSession);
	}

	public int getRestoreResult(KLMUserSession usrSession, String restoreTaskId) throws KLMException{
		return spi.getRestoreResult(usrSession, restoreTaskId);
	}
	
	public Collection<Backup> listBackups(KLMUserSession usrSession, String backupDir) throws KLMException{
		return spi.listBackups(usrSession, backupDir);
	}
	
	public String getBackupFileName(KLMUserSession usrSession) throws KLMException{
		return spi.getBackupFileName(usrSession);
	}

	public String getRestoreFileName(KLMUserSession usrSession) throws KLMException{
		return spi.getRestoreFileName(usrSession);
	}
	
	/**
	 * Deletes by backup file path through the SPI, with no existence check in this class.
	 */
	public void delete(KLMUserSession usrSession, String backupFilePath) throws KLMException{
		spi.delete(usrSession, backupFilePath);
	}
	
	public boolean existKeyCertWithNoBackup(KLMUserSession usrSession) throws KLMException{
		return spi.existKeyCertWithNoBackup(usrSession);
	}
	
	/**
	 * Returns the SPI's Date as is. No default is substituted here if it is null.
	 */
	public Date getLastBackupDate(KLMUserSession usrSession) throws KLMException{
		return spi.getLastBackupDate(usrSession);
	}	
}
