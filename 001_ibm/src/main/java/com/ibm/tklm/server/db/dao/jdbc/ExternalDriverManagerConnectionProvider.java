package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.BadConnectionException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * <p>
 * {@link IConnectionProvider} that uses <code>DriverManager</code> with a
 * user supplied implementation of {@link IConnectionPropertiesProvider} to get
 * the list of connection properties.
 * </p>
 *
 *
 */
public class ExternalDriverManagerConnectionProvider implements
		IConnectionProvider {

	/* class instance variables ================================================*/

	private KMSDebug debug = KMSDebug.getDebug();

	public final static String CLASS_NAME = ExternalDriverManagerConnectionProvider.class
			.getName();

	/** System environment property/variable that is set to an
	 *  implementation of the {@link IConnectionPropertiesProvider}.
	 */
	public final static String TKLM_CONNECTION_PROPERTIES_PROVIDER="tklm.connection.properties.provider";

	/** Fully qualified class name of the {@link IConnectionPropertiesProvider}.
	 */
	public final static String CONNECTION_PROPS_PROVIDER_CLASS_NAME = "com.ibm.tklm.server.db.dao.jdbc.IConnectionPropertiesProvider";

	/** Database driver class name property */
	public final static String DB_DRIVER_CLASS = "driverClass";

	/** Database URL property */
	public final static String DB_URL = "url";

	/** Database user id property */
	public final static String DB_UID = "user";

	/** Database password property */
	public final static String DB_PWD = "password";

	/* instance variables ======================================================*/

	private String driverClass = null;

	/**
	 * Filled in by initialize(), which must run before getConnection() reads the URL and user from
	 * it.
	 */
	private Properties connectionProperties = null;

	/**
	 * One shared connection. Every caller gets its own wrapper around this same connection while
	 * it stays open.
	 */
	private Connection connection = null;

	/**
	 * Constructor
	 */
	public ExternalDriverManagerConnectionProvider() {
	}

	/**
	 * Load the connection properties and register the configured JDBC driver.
	 */
	@Override
	public void initialize() throws TklmDataStoreException {

		final String methodName = "initialize()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		try {

			this.connectionProperties = getConnectionProperties();
			final String driverClass = connectionProperties
					.getProperty(DB_DRIVER_CLASS);

			// A missing driverClass property or a class that cannot be loaded ends in the generic
			// catch below and surfaces as a TklmDataStoreException.
			final Class clazz = Class.forName(driverClass);

			// Register the jdbc driver
			DriverManager.registerDriver((Driver) clazz.newInstance());

		} catch (final SQLException sqlException) {
			// A SQLException from driver registration goes to the shared handler instead of being
			// wrapped here.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} catch (final Exception ex) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, ex);
			throw new TklmDataStoreException(ex);
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	/**
	 * <p>
	 * Get a Connection from <code>DriverManager</code>, reusing the
	 * current one while it is still open.
	 * </p>
	 * 
	 * @return a <code>Connection</code>.
	 */
	@Override
	public Connection getConnection() throws TklmDataStoreException {

		final String methodName = "getConnection()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		String url = null;

		try {

			if (null != connection
					&& false == connection.isClosed()) {
				return new ExternalConnectionWrapper(this.connection);
			}

			url = this.connectionProperties
					.getProperty(ExternalDriverManagerConnectionProvider.DB_URL);

			final String user = this.connectionProperties
					.getProperty(ExternalDriverManagerConnectionProvider.DB_UID);

			this.connectionProperties
					.getProperty(ExternalDriverManagerConnectionProvider.DB_PWD);

			final StringBuffer buff = new StringBuffer();
			buff.append("\n");
			buff.append("+-------------------------------+\n");
			buff.append("| USING DriverManager CLASS     |\n");
			buff.append("+-------------------------------+\n");
			buff.append("\n");

			buff.append("  Loading JDBC Driver  -> " + driverClass + "\n");

			buff.append("  Connecting to        -> " + url + "\n");

			// The whole Properties object is handed to the driver. The "user" and "password"
			// entries are the standard JDBC property names, so they reach the driver without being
			// passed separately.
			connection = DriverManager.getConnection(url,
					this.connectionProperties);
			buff.append("  Connected as         -> " + user + "\n");

			debug.trace("klmstoreapi", CLASS_NAME, methodName, buff.toString());

		} catch (final Exception ex) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, ex);
			// Drop any closed connection so the next call connects again. The URL is attached to
			// the exception to identify the failing data source.
			connection = null;
			BadConnectionException bce = new BadConnectionException(ex);
			bce.setDataSourceName(url);
			throw bce;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);

		// Wrap connection so that calls to method close() are intercepted.
		return new ExternalConnectionWrapper(this.connection);
	}

	private Properties getConnectionProperties()
			throws IllegalAccessException, InstantiationException, ClassNotFoundException {

		// The environment variable wins over the system property of the same name. If neither is
		// set, Class.forName(null) throws and initialize() wraps the error.
		String cpiClassName = System
				.getenv(ExternalDriverManagerConnectionProvider.TKLM_CONNECTION_PROPERTIES_PROVIDER);

		if (cpiClassName == null) {
			cpiClassName = System
					.getProperty(ExternalDriverManagerConnectionProvider.TKLM_CONNECTION_PROPERTIES_PROVIDER);
		}

		Class cpi = Class.forName(cpiClassName);

		// The provider class needs a public no-argument constructor, because it is created through
		// newInstance().
		IConnectionPropertiesProvider connectionsProvider = (IConnectionPropertiesProvider) cpi
				.newInstance();

		return connectionsProvider.getConnectionProperties();
	}
}
