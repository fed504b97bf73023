/*
 * Collects the key names that are looked up in restore.properties. MigrationConfig implements this
 * interface, so code in that class can name BACKUP_DIR and the other keys without qualification.
 * Properties lookups are case-sensitive, so a file line backup_dir=... does not match BACKUP_DIR.
 */
package com.ibm.sklm.server.migrate.backup;

/**
 * Names of the settings the offline (standalone) backup and restore read from MigrationConfig.
 */
public interface MigrationConfigProperties {

	public static final String BACKUP_DIR = "BACKUP_DIR";
	public static final String BACKUP_ID = "BACKUP_ID";
	public static final String BACKUP_PASSWORD = "BACKUP_PASSWORD";
	public static final String RESTORE_FILE = "RESTORE_FILE";

	public static final String DB_IP = "DB_IP";
	public static final String DB_PORT = "DB_PORT";
	public static final String DB_NAME = "DB_NAME";
	public static final String DB_USER = "DB_USER";
	public static final String DB_PASSWORD = "DB_PASSWORD";
	public static final String DB_SCHEMA = "DB_SCHEMA";
	public static final String DB_TYPE = "DB_TYPE";
}
