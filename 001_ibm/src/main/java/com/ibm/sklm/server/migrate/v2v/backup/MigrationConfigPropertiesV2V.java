/*
 * Key names shared by the migration tools' properties files, grouped into backup, restore,
 * database and console-user settings, plus the two file names. MigrationConfigV2V implements this
 * interface so it can use them without qualification.
 */
package com.ibm.sklm.server.migrate.v2v.backup;

/**
 * Names of the settings of the version-to-version migration tools: the migration backup on the
 * old system (backup.properties) and the offline restore on the new one (restore.properties).
 */
public interface MigrationConfigPropertiesV2V {

	public static final String BACKUP_DIR = "BACKUP_DIR";
	public static final String BACKUP_ID = "BACKUP_ID";
	public static final String BACKUP_DESC = "BACKUP_DESC";
	public static final String BACKUP_PASSWORD = "BACKUP_PASSWORD";
	public static final String KLM_VERSION = "KLM_VERSION";

	public static final String RESTORE_FILE = "RESTORE_FILE";
	public static final String RESTORE_USER_ROLES = "RESTORE_USER_ROLES";
	public static final String RESTORE_CLEANUP_DIR = "RESTORE_CLEANUP_DIR";

	/**
	 * Like any key, these can also come from MigrationConfigV2V.addAdditonalProperties, whose
	 * values take precedence over the file's.
	 */
	public static final String DB_IP = "DB_IP";
	public static final String DB_PORT = "DB_PORT";
	public static final String DB_NAME = "DB_NAME";
	public static final String DB_USER = "DB_USER";
	public static final String DB_PASSWORD = "DB_PASSWORD";
	public static final String DB_SCHEMA = "DB_SCHEMA";
	public static final String DB_TYPE = "DB_TYPE";

	public static final String TIP_USER = "TIP_USER";
	public static final String TIP_USER_PWD = "TIP_USER_PWD";
	public static final String WAS_USER_PWD = "WAS_USER_PWD";

	/**
	 * MigrationConfigV2V resolves both file names against the user.dir system property.
	 */
	public static final String BACKUP_PROPERTIES_FILE = "backup.properties";
	public static final String RESTORE_PROPERTIES_FILE = "restore.properties";
}
