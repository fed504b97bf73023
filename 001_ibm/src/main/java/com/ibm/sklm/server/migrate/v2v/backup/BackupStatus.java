/*
 * Tracks which parts of a migration backup have finished, as five boolean flags and a table-list
 * string, and keeps them in backupStatus.properties inside a backup directory. A shared static
 * instance is created by getInstance(backupDir), and the no-argument getInstance fails until that
 * has happened; the public constructor and setBackupStatus can also create or replace the
 * instance. saveBackupStatus writes the fields under PropertyConstants names, and loadBackupStatus
 * reads the same names back, so a load sees only what an earlier save to the same directory wrote.
 */
package com.ibm.sklm.server.migrate.v2v.backup;

import com.ibm.sklm.server.migrate.v2v.common.PropertyConstants;
import com.ibm.tklm.common.debug.KMSDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class BackupStatus {

	KMSDebug debug = KMSDebug.getInstance();
	
	private boolean configFilesBackup;
	private boolean replicationFilesBackup;
	private boolean userRolesBackup;
	private String tablesBackup;
	private boolean truststoreBackup;
	private boolean masterKeystoreBackup;
	private String fileName = "backupStatus.properties";
	
	private String filePath = "";
	
	private static BackupStatus backupStatus = null;
	
	public BackupStatus(String filePath) {
		this.filePath = filePath;
	}
	
	/**
	 * Only the directory from the first call is kept: a later call with a different backupDir
	 * returns the existing instance, still bound to the first directory.
	 */
	public static BackupStatus getInstance(String backupDir) {
		if(backupStatus == null) {
			backupStatus = new BackupStatus(backupDir);
		}
		return backupStatus;
	}
	
	/**
	 * Throws until getInstance(backupDir) or setBackupStatus has set the shared instance, so
	 * callers that do not know the directory must run after one of those.
	 */
	public static BackupStatus getInstance() throws IllegalAccessException {
		if(backupStatus == null) {
			throw new IllegalAccessException("Please call get instance with backupDir path first");
		}
		return backupStatus;
	}
	
	public boolean isConfigFilesBackup() {
		return configFilesBackup;
	}
	public void setConfigFilesBackup(boolean configFilesBackup) {
		this.configFilesBackup = configFilesBackup;
	}
	public boolean isReplicationFilesBackup() {
		return replicationFilesBackup;
	}
	public void setReplicationFilesBackup(boolean replicationFilesBackup) {
		this.replicationFilesBackup = replicationFilesBackup;
	}
	public boolean isUserRolesBackup() {
		return userRolesBackup;
	}
	public void setUserRolesBackup(boolean userRolesBackup) {
		this.userRolesBackup = userRolesBackup;
	}
	public String getTablesBackup() {
		return tablesBackup;
	}
	public void setTablesBackup(String tablesBackup) {
		this.tablesBackup = tablesBackup;
	}
	public boolean isTruststoreBackup() {
		return truststoreBackup;
	}
	public void setTruststoreBackup(boolean truststoreBackup) {
		this.truststoreBackup = truststoreBackup;
	}
	public boolean isMasterKeystoreBackup() {
		return masterKeystoreBackup;
	}
	public void setMasterKeystoreBackup(boolean masterKeystoreBackup) {
		this.masterKeystoreBackup = masterKeystoreBackup;
	}
	public static BackupStatus getBackupStatus() {
		return backupStatus;
	}

	public static void setBackupStatus(BackupStatus backupStatus) {
		BackupStatus.backupStatus = backupStatus;
	}

	public void loadBackupStatus() {
		
		try {
			String filePathName = filePath + File.separator + fileName;
			File file = new File(filePathName);
			// A missing file, or a directory at that path, is not an error: every field keeps its
			// current value and only a trace is written.
			if(!file.isFile())
			{	
				debug.trace("all", this.getClass().getName(), "loadMigrationStatus", "The file " + filePathName + " could not be found.");
				return;
			}
		
			Properties prop = new Properties();
			FileInputStream fin = new FileInputStream(filePathName);
		
			prop.load(fin);
			
			// userRolesBackup is written by saveBackupStatus and read back here along with the
			// other flags.
			configFilesBackup = Boolean.valueOf((prop.getProperty(PropertyConstants.CONFIG_BACKUP.name())));
			// Boolean.valueOf gives true only for the text "true" in any case; a missing key
			// (null) or any other text gives false, so a flag absent from the file reads as not
			// backed up.
			replicationFilesBackup = Boolean.valueOf((prop.getProperty(PropertyConstants.REPLICATION_BACKUP.name())));
			userRolesBackup = Boolean.valueOf((prop.getProperty(PropertyConstants.USER_ROLES_BACKUP.name())));
			truststoreBackup = Boolean.valueOf((prop.getProperty(PropertyConstants.TRUST_STR_BACKUP.name())));
			masterKeystoreBackup = Boolean.valueOf((prop.getProperty(PropertyConstants.MSTR_KEYSTR_BACKUP.name())));
			// Stays null when the key is absent, which matches saveBackupStatus leaving out a null
			// table list.
			tablesBackup = prop.getProperty(PropertyConstants.TABLES_BACKUP.name());
			
			fin.close();
		}
		catch(Exception e)
		{	
			// Read or parse failures are traced and swallowed. All assignments come after
			// prop.load, so a failure while reading leaves every field as it was.
			debug.trace("all", this.getClass().getName(), "loadBackupStatus", e);
		}
	}
	
	/**
	 * Overwrites any existing status file. A null table list is left out of the file. Failures are
	 * traced, not thrown.
	 */
	public void saveBackupStatus() {

		try{
			debug.trace("all", this.getClass().getName(), "saveBackupStatus", "entry");
			Properties prop = new Properties();
			// String.valueOf writes "true" or "false", the text that Boolean.valueOf in
			// loadBackupStatus turns back into the same flag.
			prop.setProperty(PropertyConstants.CONFIG_BACKUP.name(), String.valueOf(configFilesBackup));
			prop.setProperty(PropertyConstants.REPLICATION_BACKUP.name(), String.valueOf(replicationFilesBackup));
			prop.setProperty(PropertyConstants.USER_ROLES_BACKUP.name(), String.valueOf(userRolesBackup));
			if(tablesBackup != null) {
				prop.setProperty(PropertyConstants.TABLES_BACKUP.name(), tablesBackup);
			}
			prop.setProperty(PropertyConstants.TRUST_STR_BACKUP.name(), String.valueOf(truststoreBackup));
			prop.setProperty(PropertyConstants.MSTR_KEYSTR_BACKUP.name(), String.valueOf(masterKeystoreBackup));
			
			FileOutputStream fos = new FileOutputStream(filePath + File.separator + fileName);
			// Properties.store writes a comment line (empty here) and a timestamp line before the
			// entries; Properties.load skips both.
			prop.store(fos, "");
			fos.close();
		}
		catch(Exception e)
		{	
			debug.trace("all", this.getClass().getName(), "saveBackupStatus", e);
		}

	}
}
