package com.ibm.sklm.server.migrate.ekm21.backup;

/**
 * Names of the settings of the tape-key 2.1 migration backup (backup.properties).
 */
public interface MigrationConfigPropertiesEKM21 {

	/**
	 * Keys are case sensitive and must match backup.properties exactly.
	 */
	public static final String BACKUP_DIR = "BACKUP_DIR";
	public static final String BACKUP_ID = "BACKUP_ID";
	public static final String BACKUP_DESC = "BACKUP_DESC";
	public static final String BACKUP_PASSWORD = "BACKUP_PASSWORD";
	public static final String KLM_VERSION = "KLM_VERSION";

	/** The tape-key manager's key group file (XML) and key usage event file (XML), if any. */
	public static final String KEYGROUPS_FILE = "KEYGROUPS_FILE";
	public static final String METADATA_FILE = "METADATA_FILE";

	/**
	 * MigrationConfigEKM21 reads this from the working directory.
	 */
	public static final String BACKUP_PROPERTIES_FILE = "backup.properties";
}
