/*
 * Supplies JDBC connection settings from one static Properties object: setConnectionProperties
 * stores driverClass, url, user and password, and getConnectionProperties on any instance returns
 * that same object, so the setter must run before a connection is requested. The entry trace lists
 * URL, user and driver but not the password.
 */
package com.ibm.sklm.server.migrate.db.backup;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.server.db.dao.jdbc.IConnectionPropertiesProvider;

import java.util.Properties;

public class DBPropertiesProviderImpl implements IConnectionPropertiesProvider {

	static Properties props = new Properties();
	private static final KMSDebug debug = KMSDebug.getInstance();
	private static final String className = DBPropertiesProviderImpl.class.getName();

	public static void setConnectionProperties(String jdbcURL, String jdbcUID, String jdbcPW, String driverClass) throws Exception {
		final String methodName = "setConnectionProperties";
		debug.entry("migrate", className, methodName, new Object[] { jdbcURL, jdbcUID, driverClass });

		props.setProperty("driverClass", driverClass);
		props.setProperty("url", jdbcURL);
		props.setProperty("user", jdbcUID);
		props.setProperty("password", jdbcPW);

		debug.exit("migrate", className, methodName);
	}


	public Properties getConnectionProperties() {
		return props;
	}
}
