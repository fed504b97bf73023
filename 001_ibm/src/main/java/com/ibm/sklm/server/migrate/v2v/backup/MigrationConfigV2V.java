package com.ibm.sklm.server.migrate.v2v.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the version-to-version migration tools, read from a properties file in the working
 * directory: backup.properties for the migration backup (getInstance), restore.properties for the
 * offline restore (getRestoreInstance). There is one shared instance, so once the restore settings
 * are loaded every getInstance() caller (the database code, the migration handlers) sees them.
 * Properties added at run time (the database details from the installer's file) survive reload().
 */
public class MigrationConfigV2V implements MigrationConfigPropertiesV2V {

	/**
	 * Shared by getInstance and getRestoreInstance. Once getRestoreInstance has replaced it,
	 * getInstance returns the restore settings from then on and does not read backup.properties.
	 */
	private static MigrationConfigV2V migrationConfig = null;

	private final String filePath;
	private final Properties properties = new Properties();
	private final Properties additionalProperties = new Properties();

	private MigrationConfigV2V(String filePath) {
		this.filePath = filePath;
		// Read once here; later changes to the file are seen only after reload().
		load();
	}

	public static synchronized MigrationConfigV2V getInstance() {
		if (migrationConfig == null) {
			// Built on the first call only. user.dir is read at that moment, so a later change of
			// the working directory has no effect.
			migrationConfig = new MigrationConfigV2V(System.getProperty("user.dir") + File.separator + BACKUP_PROPERTIES_FILE);
		}
		return migrationConfig;
	}

	public static synchronized MigrationConfigV2V getRestoreInstance() {
		String restoreFile = System.getProperty("user.dir") + File.separator + RESTORE_PROPERTIES_FILE;
		// A new instance replaces one loaded from another file. Properties added to the old one
		// are not carried over and have to be added again.
		if (migrationConfig == null || !migrationConfig.filePath.equals(restoreFile)) {
			migrationConfig = new MigrationConfigV2V(restoreFile);
		}
		return migrationConfig;
	}

	private void load() {
		// Cleared first so that a key deleted from the file is gone after reload();
		// additionalProperties is kept.
		properties.clear();
		File file = new File(filePath);
		// A missing file is not an error: lookups then find only the added properties, or null.
		if (!file.exists()) {
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			properties.load(in);
		} catch (IOException e) {
			// A read failure is only printed. Keys read before it stay loaded, and no exception
			// reaches the caller.
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public synchronized void reload() {
		load();
	}

	/**
	 * Adds settings that do not come from the file; they take precedence over the file's.
	 */
	public synchronized void addAdditonalProperties(Properties props) {
		if (props != null) {
			additionalProperties.putAll(props);
		}
	}

	public synchronized String getProperty(String key) {
		// Added properties are looked up first, so they override the file.
		String value = additionalProperties.getProperty(key);
		if (value == null) {
			value = properties.getProperty(key);
		}
		// Trimmed, so "value  " and "value" read the same; null stays null.
		return value == null ? null : value.trim();
	}

	/**
	 * Not synchronized itself; the lock is taken inside getProperty(key).
	 */
	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		// A value of blanks trims to "" and so also gives the default.
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		return value;
	}
}
