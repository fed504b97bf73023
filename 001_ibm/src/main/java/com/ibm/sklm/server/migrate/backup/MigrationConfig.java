package com.ibm.sklm.server.migrate.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the offline restore (RestoreHandler.main) and of the standalone database archive
 * (DBBackup): the properties file restore.properties in the working directory. A missing file
 * leaves every setting at the default the caller passes.
 */
public class MigrationConfig implements MigrationConfigProperties {

	public static final String CONFIG_FILE_NAME = "restore.properties";

	private static MigrationConfig migrationConfig = null;

	private final String filePath;
	private final Properties properties = new Properties();

	private MigrationConfig(String filePath) {
		this.filePath = filePath;
		load();
	}

	/**
	 * Synchronized so only one instance is ever made. The file path is fixed from user.dir at the
	 * first call, and later changes to the working directory are not seen.
	 */
	public static synchronized MigrationConfig getInstance() {
		if (migrationConfig == null) {
			migrationConfig = new MigrationConfig(System.getProperty("user.dir") + File.separator + CONFIG_FILE_NAME);
		}
		return migrationConfig;
	}

	private void load() {
		// Clearing first means that reload() drops keys that have been removed from the file.
		properties.clear();
		File file = new File(filePath);
		if (!file.exists()) {
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			properties.load(in);
		} catch (IOException e) {
			// Read errors are printed and not thrown, so callers fall back to their defaults.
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
		// Values are trimmed: " 50000 " reads as "50000".
		return value == null ? null : value.trim();
	}

	/**
	 * A setting that is absent or blank gives defaultValue.
	 */
	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		// Because values are trimmed, a setting of only spaces also gives defaultValue.
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		return value;
	}
}
