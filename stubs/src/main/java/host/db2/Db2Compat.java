// Stand-in for DB2's JDBC driver behaviour in front of H2: connections that report a DB2 product
// name and a DB2 URL, rewrite the DB2-only SQL spellings H2 lacks (ROWNUMBER(), TABLE(...) around
// a table function, NEXTVAL FOR), and, for the container's connection handles, keep the
// transaction in the container's hands.
package host.db2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

public final class Db2Compat {

	public static final String PRODUCT_NAME = "DB2/LINUXX8664";

	private static final Pattern ROWNUMBER = Pattern.compile("(?i)\\bROWNUMBER\\s*\\(\\s*\\)");
	private static final Pattern TABLE_FN = Pattern.compile("(?i)\\bTABLE\\s*\\(\\s*(SYSPROC\\.ENV_GET_INST_INFO\\s*\\(\\s*\\))\\s*\\)");
	private static final Pattern NEXTVAL = Pattern.compile("(?i)\\bNEXTVAL\\s+FOR\\b");
	private static final Pattern PREVVAL = Pattern.compile("(?i)\\bPREVVAL\\s+FOR\\b");

	private Db2Compat() {
	}

	/** The URL reported to the application, in the form DB2's driver reports. */
	public static String reportedUrl() {
		return "jdbc:db2://localhost:50000/" + Db2Database.DATABASE_NAME;
	}

	public static String rewrite(String sql) {
		if (sql == null) {
			return null;
		}
		String s = ROWNUMBER.matcher(sql).replaceAll("ROW_NUMBER()");
		s = TABLE_FN.matcher(s).replaceAll("$1");
		s = NEXTVAL.matcher(s).replaceAll("NEXT VALUE FOR");
		return PREVVAL.matcher(s).replaceAll("CURRENT VALUE FOR");
	}

	/** A stand-alone connection: close() closes it. */
	public static Connection wrap(Connection real) {
		return proxy(new ConnHandler(real, null));
	}

	/** A container-managed handle on the thread's connection: close() only ends its use. */
	static Connection handle(Db2DataSource.Slot slot) {
		return proxy(new ConnHandler(null, slot));
	}

	private static Connection proxy(ConnHandler h) {
		return (Connection) Proxy.newProxyInstance(Db2Compat.class.getClassLoader(), new Class<?>[] { Connection.class }, h);
	}

	private static Object call(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static final class ConnHandler implements InvocationHandler {
		private final Connection fixed;
		private final Db2DataSource.Slot slot;

		ConnHandler(Connection fixed, Db2DataSource.Slot slot) {
			this.fixed = fixed;
			this.slot = slot;
		}

		private Connection real() throws SQLException {
			return slot != null ? slot.physical() : fixed;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String n = m.getName();
			switch (n) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "DB2 stand-in connection " + Db2Compat.reportedUrl();
			case "unwrap":
				if (((Class<?>) args[0]).isInstance(proxy)) {
					return proxy;
				}
				return real().unwrap((Class<?>) args[0]);
			case "prepareStatement":
			case "prepareCall":
			case "nativeSQL":
				args[0] = rewrite((String) args[0]);
				Object st = call(real(), m, args);
				if (st instanceof CallableStatement) {
					return statement(st, CallableStatement.class, (Connection) proxy);
				}
				if (st instanceof PreparedStatement) {
					return statement(st, PreparedStatement.class, (Connection) proxy);
				}
				return st;
			case "createStatement":
				return statement(call(real(), m, args), Statement.class, (Connection) proxy);
			case "getMetaData":
				return metaData(real().getMetaData(), (Connection) proxy);
			default:
				break;
			}
			if (slot != null) {
				switch (n) {
				// Closing a handle neither closes the physical connection nor disables the handle,
				// and isClosed() stays false, unlike a JDBC Connection, which reports closed and
				// rejects most calls after close().
				case "close":
					slot.release();
					return null;
				case "isClosed":
					return false;
				case "setAutoCommit":
				case "setTransactionIsolation":
				case "setReadOnly":
				case "commit":
				case "rollback":
					// inside a container transaction only the container commits or rolls back
					if (slot.inTx) {
						return null;
					}
					break;
				default:
					break;
				}
			}
			return call(real(), m, args);
		}
	}

	private static Object statement(Object st, Class<?> iface, Connection conn) {
		return Proxy.newProxyInstance(Db2Compat.class.getClassLoader(), new Class<?>[] { iface }, (p, m, a) -> {
			String n = m.getName();
			if (a != null && a.length > 0 && a[0] instanceof String && (n.startsWith("execute") || n.equals("addBatch"))) {
				a[0] = rewrite((String) a[0]);
			}
			if (n.equals("getConnection")) {
				return conn;
			}
			if (n.equals("equals")) {
				return p == a[0];
			}
			if (n.equals("hashCode")) {
				return System.identityHashCode(p);
			}
			return call(st, m, a);
		});
	}

	private static DatabaseMetaData metaData(DatabaseMetaData md, Connection conn) {
		return (DatabaseMetaData) Proxy.newProxyInstance(Db2Compat.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getDatabaseProductName":
				return PRODUCT_NAME;
			case "getURL":
				return reportedUrl();
			case "getUserName":
				return Db2Database.SCHEMA;
			case "getConnection":
				return conn;
			case "equals":
				return p == a[0];
			case "hashCode":
				return System.identityHashCode(p);
			default:
				return call(md, m, a);
			}
		});
	}
}
