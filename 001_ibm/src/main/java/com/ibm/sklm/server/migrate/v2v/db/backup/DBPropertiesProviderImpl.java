/*
 * Holds JDBC connection settings in one static Properties object that every instance shares. The
 * static setter stores driver class, URL, user and password, and the getter reads them back, so
 * the setter must run first.
 */
package com.ibm.sklm.server.migrate.v2v.db.backup;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.server.db.dao.jdbc.IConnectionPropertiesProvider;

import java.util.Properties;

public class DBPropertiesProviderImpl implements IConnectionPropertiesProvider {

    static Properties props = new Properties();

    private static final KMSDebug debug = KMSDebug.getInstance();
    private final static String className = DBPropertiesProviderImpl.class.getName();

    public DBPropertiesProviderImpl() {
    }

    public static void setConnectionProperties(String jdbcURL, String jdbcUID, String jdbcPW, String driverClass) throws Exception {

        String methodName = "setConnectionProperties";
        // The password is left out of the traced arguments.
        debug.entry("migrate", className, methodName, new Object[]{jdbcURL, jdbcUID, driverClass});

        props.setProperty("driverClass", driverClass);
        props.setProperty("url", jdbcURL);
        props.setProperty("user", jdbcUID);
        props.setProperty("password", jdbcPW);

        debug.exit("migrate", className, methodName);
    }

    public Properties getConnectionProperties() {

        // Returns the shared object itself, so later setter calls or edits by a caller show
        // through every instance.
        return props;
    }
}
