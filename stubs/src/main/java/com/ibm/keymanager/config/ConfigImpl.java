// Stand-in for the older tape key manager's (2.1) configuration, the class the migration tool names:
// the properties of <EKM_HOME>/KeyManagerConfig.properties (EKM_HOME from the environment, else the
// system property of that name), read by init() or on first get().
package com.ibm.keymanager.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ConfigImpl extends Config {

	public static final String CONFIG_FILE = "KeyManagerConfig.properties";

	private Properties props;

	public ConfigImpl() {
	}

	@Override
	public synchronized void init() throws Exception {
		String home = System.getenv("EKM_HOME");
		if (home == null) {
			home = System.getProperty("EKM_HOME");
		}
		if (home == null) {
			throw new Exception("EKM_HOME is not set.");
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(home, CONFIG_FILE))) {
			p.load(in);
		}
		props = p;
	}

	@Override
	public synchronized Object get(String key) {
		if (props == null) {
			try {
				init();
			} catch (Exception e) {
				return null;
			}
		}
		return props.getProperty(key);
	}
}
