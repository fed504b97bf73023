// Stand-in for the host's DB2 database: one embedded H2 2.2.224 file database in DB2 mode under
// <config root>/db/, shared by the server and the command-line tools (AUTO_SERVER), created from
// the schema the application ships (db/sklm-schema.sql) on first use.
package host.db2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.tools.RunScript;

public final class Db2Database {

	/** The schema file, a class-path resource of the application. */
	public static final String SCHEMA_RESOURCE = "db/sklm-schema.sql";

	/** Database name the stand-in reports (URL, backup file names). */
	public static final String DATABASE_NAME = "SKLMDB";

	/** The tables live in this schema; it is also the user name reported, as on DB2. */
	public static final String SCHEMA = "SKLMDB";

	private static final String USER = "SKLMDB";
	private static final String PASSWORD = "sklmdb";

	/** URL of the database known to exist in this JVM. */
	private static volatile String created;

	private Db2Database() {
	}

	/** Folder of the database files: <tklm.config.root>/db. */
	public static File directory() {
		String root = System.getProperty("tklm.config.root");
		return new File(root == null ? "." : root, "db").getAbsoluteFile();
	}

	public static String url() {
		return "jdbc:h2:file:" + new File(directory(), "sklm").getPath()
				+ ";MODE=DB2;AUTO_SERVER=TRUE;LOCK_TIMEOUT=10000;NON_KEYWORDS=VALUE";
	}

	/**
	 * Opens a new physical connection (autocommit on, schema set), creating the database from
	 * the shipped schema first if it has no tables yet.
	 */
	public static Connection open() throws SQLException {
		Properties props = new Properties();
		props.setProperty("user", USER);
		props.setProperty("password", PASSWORD);
		String url = url();
		Connection conn = new org.h2.Driver().connect(url, props);
		try {
			if (!url.equals(created)) {
				create(conn, url);
			}
			try (Statement st = conn.createStatement()) {
				st.execute("SET SCHEMA " + SCHEMA);
			}
			return conn;
		} catch (SQLException | RuntimeException e) {
			conn.close();
			throw e;
		}
	}

	private static synchronized void create(Connection conn, String url) throws SQLException {
		if (url.equals(created)) {
			return;
		}
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE SCHEMA IF NOT EXISTS SYSPROC");
			st.execute("CREATE ALIAS IF NOT EXISTS SYSPROC.ENV_GET_INST_INFO FOR '"
					+ Db2Routines.class.getName() + ".envGetInstInfo'");
			st.execute("CREATE ALIAS IF NOT EXISTS SYSPROC.ADMIN_CMD FOR '"
					+ Db2Routines.class.getName() + ".adminCmd'");
			boolean exists;
			try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
					+ " WHERE TABLE_SCHEMA = '" + SCHEMA + "'")) {
				rs.next();
				exists = rs.getInt(1) > 0;
			}
			if (!exists) {
				st.execute("CREATE SCHEMA IF NOT EXISTS " + SCHEMA);
				st.execute("SET SCHEMA " + SCHEMA);
				try (Reader script = schemaScript()) {
					RunScript.execute(conn, script);
				} catch (IOException | SQLException e) {
					// leave no half-made database behind
					st.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
					throw e instanceof SQLException ? (SQLException) e : new SQLException("cannot read " + SCHEMA_RESOURCE, e);
				}
			}
		}
		created = url;
	}

	private static Reader schemaScript() throws SQLException {
		InputStream in = null;
		ClassLoader tccl = Thread.currentThread().getContextClassLoader();
		if (tccl != null) {
			in = tccl.getResourceAsStream(SCHEMA_RESOURCE);
		}
		if (in == null) {
			in = Db2Database.class.getClassLoader().getResourceAsStream(SCHEMA_RESOURCE);
		}
		if (in == null) {
			throw new SQLException("schema " + SCHEMA_RESOURCE + " not found on the class path");
		}
		return new InputStreamReader(in, StandardCharsets.UTF_8);
	}
}
