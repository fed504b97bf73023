// Stand-in for the older tape key manager's (2.1) configuration reader
// com.ibm.keymanager.config.Config: getInstance(implementation class name) gives the one instance
// of that class; get(key) returns a configuration value or null.
package com.ibm.keymanager.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Config {

	private static final Map<String, Config> INSTANCES = new ConcurrentHashMap<String, Config>();

	public static Config getInstance(String implClassName) throws Exception {
		Config c = INSTANCES.get(implClassName);
		if (c == null) {
			c = (Config) Class.forName(implClassName).getDeclaredConstructor().newInstance();
			INSTANCES.put(implClassName, c);
		}
		return c;
	}

	public abstract void init() throws Exception;

	public abstract Object get(String key);
}
