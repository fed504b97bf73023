// Stand-in for DB2's JDBC driver class, which the command-line tools load by name: every
// jdbc:db2: URL opens the same embedded database the server uses (host.db2.Db2Database); the
// host, port, database name, user and password in the URL and properties are not used.
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import host.db2.Db2Compat;
import host.db2.Db2Database;

public class DB2Driver implements Driver {

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// Connects whatever the credentials: a wrong password still opens the database, unlike
		// with DB2's driver.
		return Db2Compat.wrap(Db2Database.open());
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:db2:");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 4;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
