/*
 * Status enums for backup and restore: a result code, and two ordered stage lists that number
 * their stages 0 to 7 in declaration order.
 */
package com.ibm.sklm.server.migrate.ekm21.backup.util;

public class BackupService {

	public enum RESULT
	{
		SUCCESS,
		FAILURE,
		WRITE_LASTBACKUPINFO_FAILED,
		UNKNOWN
	}
	
	public enum RESTORE_PROGRESS
	{
		IDLE(0),
		INITIALIZE(1),
		CREATE_TEMP_DIR(2),
		RESTORE_CONFIG_FILES(3),
		RESTORE_KEYSTORES(4),
		RESTORE_DATABASE(5),
		CLEANUP(6),
		COMPLETED(7);
		
		/**
		 * Each constant's stage number matches its position, from IDLE at 0 to COMPLETED at 7.
		 */
		private int progress = 0;
		
		RESTORE_PROGRESS(int progress) {
			this.progress = progress;
		}

	}
	
	public enum BACKUP_PROGRESS
	{
		IDLE(0),
		INITIALIZE(1),
		BACKUP_CONFIG_FILES(2),
		BACKUP_KEYSTORES(3),
		BACKUP_DATABASE(4),
		CREATE_BACKUP_JAR(5),
		CLEANUP(6),
		COMPLETED(7);
		
		private int progress = 0;
		
		BACKUP_PROGRESS(int progress) {
			this.progress = progress;
		}

	}
}
