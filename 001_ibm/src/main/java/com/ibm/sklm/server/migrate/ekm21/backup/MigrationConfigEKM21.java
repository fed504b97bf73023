package com.ibm.sklm.server.migrate.ekm21.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the tape-key 2.1 migration backup: backup.properties in the working directory
 * (KLM_VERSION, EKM_HOME, BACKUP_DIR, BACKUP_PASSWORD, BACKUP_ID, BACKUP_DESC and the debug
 * settings). It must not trace through EKM21Debug, which reads its settings from here.
 */
public class MigrationConfigEKM21 implements MigrationConfigPropertiesEKM21 {

	private static MigrationConfigEKM21 migrationConfig = null;

	private final String filePath;
	private final Properties properties = new Properties();

	private MigrationConfigEKM21(String filePath) {
		this.filePath = filePath;
		load();
	}

	public static synchronized MigrationConfigEKM21 getInstance() {
		if (migrationConfig == null) {
			// The path is fixed from the working directory at the first call; later changes to
			// user.dir are not seen.
			migrationConfig = new MigrationConfigEKM21(System.getProperty("user.dir") + File.separator + BACKUP_PROPERTIES_FILE);
		}
		return migrationConfig;
	}

	private void load() {
		// Clearing first lets a reload drop keys removed from the file.
		properties.clear();
		File file = new File(filePath);
		if (!file.exists()) {
			// A missing file leaves no settings, so every lookup yields null or its default.
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			properties.load(in);
		} catch (IOException e) {
			// A read failure is printed, not thrown; the settings keep whatever was loaded.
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

	public void reload() {
		load();
	}

	public String getProperty(String key) {
		String value = properties.getProperty(key);
		// Values are trimmed, so surrounding spaces in the file are ignored.
		return value == null ? null : value.trim();
	}

	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		// A key set to blank counts as unset.
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		return value;
	}
}
