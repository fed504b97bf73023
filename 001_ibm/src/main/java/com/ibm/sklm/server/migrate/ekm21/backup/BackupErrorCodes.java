/*
 * Integer result codes for the backup step: zero for success, minus one for a general failure, and
 * negative four-digit values for specific property problems.
 */
package com.ibm.sklm.server.migrate.ekm21.backup;

public interface BackupErrorCodes {
	public static final int BACKUP_SUCCESS = 0;
	public static final int GENERAL_FAILURE = -1;
	public static final int BACKUP_PROPERTY_FILE_NOT_FOUND = -1001;
	public static final int EKM_HOME_PROPERTY_NOT_FOUND = -1002;
	public static final int KLM_VERSION_PROPERTY_NOT_FOUND = -1003;
	public static final int KLM_VERSION_PROPERTY_INVALID = -1004;
	public static final int BACKUP_PASSWORD_PROPERTY_INVALID = -1005;
}
