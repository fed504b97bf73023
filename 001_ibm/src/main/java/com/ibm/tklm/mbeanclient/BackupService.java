package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.server.mbeans.BackupServiceMBean;

import java.util.Collection;
import java.util.Date;

/**
 * Client of the backup MBean (BackupServiceMBean), and the result and progress codes the backup
 * and restore handlers report as ordinals.
 */
public class BackupService {

	/**
	 * Results: 0 success, 1 failure, 2 backup written but its date not recorded, 3 unknown.
	 */
	public enum RESULT {
		/**
		 * Handlers report these as ordinals, so inserting or reordering constants changes every
		 * code after the change.
		 */
		SUCCESS,
		FAILURE,
		WRITE_LASTBACKUPINFO_FAILED,
		UNKNOWN
	}

	/**
	 * Steps of a restore, 0 (idle) to 7 (completed); BackupRestoreResource keeps a copy.
	 */
	public enum RESTORE_PROGRESS {
		/**
		 * Also exchanged as ordinals; reordering shifts the reported steps, and the copy in
		 * BackupRestoreResource must stay in step.
		 */
		IDLE,
		INITIALIZE,
		CREATE_TEMP_DIR,
		RESTORE_CONFIG_FILES,
		RESTORE_KEYSTORES,
		RESTORE_DATABASE,
		CLEANUP,
		COMPLETED
	}

	/**
	 * Steps of a backup, 0 (idle) to 7 (completed).
	 */
	public enum BACKUP_PROGRESS {
		/**
		 * Also exchanged as ordinals; keep the order when adding steps.
		 */
		IDLE,
		INITIALIZE,
		BACKUP_CONFIG_FILES,
		BACKUP_KEYSTORES,
		BACKUP_DATABASE,
		CREATE_BACKUP_JAR,
		CLEANUP,
		COMPLETED
	}

	private static BackupService instance;

	private final BackupServiceMBean mbean;

	private BackupService(BackupServiceMBean mbean) {
		this.mbean = mbean;
	}

	/**
	 * One proxy is shared by all callers. A failed lookup leaves instance null, so the next call
	 * retries.
	 */
	public static synchronized BackupService getInstance() throws KLMException {
		if (instance == null) {
			instance = new BackupService(MBeanLookup.getProxy(BackupServiceMBean.class));
		}
		return instance;
	}

	/**
	 * Starts a backup; the arguments go to the MBean by position.
	 */
	public int backup(String description, String backupDirectory, String databaseBackupDirectory,
			String password, Boolean replica) throws KLMException {
		// Arguments go by position, so this order must match the MBean's backup signature.
		return mbean.backup(description, backupDirectory, databaseBackupDirectory, password, replica);
	}

	public boolean isBackupRunning() throws KLMException {
		return mbean.isBackupRunning();
	}

	public int getBackupProgress() throws KLMException {
		return mbean.getBackupProgress();
	}

	/**
	 * The int returned is a result code; the RESULT ordinals describe its meaning.
	 */
	public int getBackupResult(String backupId) throws KLMException {
		return mbean.getBackupResult(backupId);
	}

	public String getBackupFileName() throws KLMException {
		return mbean.getBackupFileName();
	}

	public int restore(String backupFile, String password) throws KLMException {
		return mbean.restore(backupFile, password);
	}

	public boolean isRestoreRunning() throws KLMException {
		return mbean.isRestoreRunning();
	}

	/**
	 * The int returned is a progress step; the RESTORE_PROGRESS ordinals describe its meaning.
	 */
	public int getRestoreProgress() throws KLMException {
		return mbean.getRestoreProgress();
	}

	public int getRestoreResult(String restoreId) throws KLMException {
		return mbean.getRestoreResult(restoreId);
	}

	public String getRestoreFileName() throws KLMException {
		return mbean.getRestoreFileName();
	}

	public Collection<KLMBackup> listBackups(String backupDir) throws KLMException {
		return mbean.listBackups(backupDir);
	}

	public void delete(String backupFile) throws KLMException {
		mbean.delete(backupFile);
	}

	public boolean existKeyCertWithNoBackup() throws KLMException {
		return mbean.existKeyCertWithNoBackup();
	}

	public Date getLastBackupDate() throws KLMException {
		return mbean.getLastBackupDate();
	}

	public boolean getBackupKeyCertBeforeServing() throws KLMException {
		return mbean.getBackupKeyCertBeforeServing();
	}
}
