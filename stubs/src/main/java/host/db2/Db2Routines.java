// Stand-in for DB2's SYSPROC routines that the data layer calls (ENV_GET_INST_INFO, ADMIN_CMD),
// as H2 Java functions: the instance info gives the engine's version as service level, ADMIN_CMD
// runs a BACKUP command as an H2 backup of the database files.
package host.db2;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public final class Db2Routines {

	/** DB2's SQLCODE for a backup path that is not valid. */
	private static final int INVALID_BACKUP_PATH = -2036;

	private static final Pattern BACKUP = Pattern.compile("(?is)^\\s*BACKUP\\s+(?:DATABASE|DB)\\s+(\\S+).*?\\bTO\\s+'([^']*)'.*");

	private Db2Routines() {
	}

	/** SYSPROC.ENV_GET_INST_INFO(): one row, SERVICE_LEVEL "DB2 v" + engine version. */
	public static ResultSet envGetInstInfo(Connection conn) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("INST_NAME", Types.VARCHAR, 128, 0);
		rs.addColumn("SERVICE_LEVEL", Types.VARCHAR, 128, 0);
		if (isColumnList(conn)) {
			return rs;
		}
		rs.addRow(Db2Database.DATABASE_NAME, "DB2 vH2 " + conn.getMetaData().getDatabaseProductVersion());
		return rs;
	}

	/**
	 * SYSPROC.ADMIN_CMD(command): "BACKUP DATABASE <name> ... TO '<dir>' ..." writes
	 * <dir>/<name>.0.<timestamp>.zip and returns one row whose first column is the timestamp.
	 */
	public static ResultSet adminCmd(Connection conn, String command) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("BACKUP_TIME", Types.VARCHAR, 14, 0);
		rs.addColumn("COMMAND", Types.VARCHAR, 4096, 0);
		if (isColumnList(conn)) {
			return rs;
		}
		Matcher m = BACKUP.matcher(command == null ? "" : command);
		// Only BACKUP is accepted. DB2's ADMIN_CMD also runs other administrative commands, which
		// throw here.
		if (!m.matches()) {
			throw new SQLException("ADMIN_CMD supports only BACKUP DATABASE ... TO '<path>': " + command, "42601");
		}
		File dir = new File(m.group(2));
		if (!dir.isDirectory() || !dir.canWrite()) {
			throw new SQLException("backup path not valid: " + dir, "08001", INVALID_BACKUP_PATH);
		}
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
		File file = new File(dir, m.group(1).toUpperCase(Locale.ROOT) + ".0." + timestamp + ".zip");
		try (Statement st = conn.createStatement()) {
			st.execute("BACKUP TO '" + file.getPath().replace("'", "''") + "'");
		}
		rs.addRow(timestamp, command);
		return rs;
	}

	private static boolean isColumnList(Connection conn) throws SQLException {
		return conn.getMetaData().getURL().startsWith("jdbc:columnlist:");
	}
}
