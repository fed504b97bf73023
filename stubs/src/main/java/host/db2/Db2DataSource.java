// Stand-in for the host's DB2 data source (JNDI jdbc/sklmDS): each thread works on one physical
// connection; inside a container transaction every handle is that connection, and the container
// commits or rolls back at the end of the bean call; outside one the connection autocommits.
// Closing a handle only ends its use.
package host.db2;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class Db2DataSource implements DataSource {

	/** The thread's connection and its transaction state. */
	static final class Slot {
		private Connection physical;
		private int defaultIsolation;
		boolean inTx;
		boolean rollbackOnly;

		Connection physical() throws SQLException {
			if (physical == null || physical.isClosed()) {
				physical = Db2Database.open();
				defaultIsolation = physical.getTransactionIsolation();
			}
			return physical;
		}

		/** A handle was closed: outside a transaction, finish what the caller left open. */
		void release() throws SQLException {
			if (inTx || physical == null || physical.isClosed()) {
				return;
			}
			reset(!physical.getAutoCommit());
		}

		private void reset(boolean commit) throws SQLException {
			try {
				if (commit) {
					physical.commit();
				}
			} finally {
				if (physical.getTransactionIsolation() != defaultIsolation) {
					physical.setTransactionIsolation(defaultIsolation);
				}
				physical.setAutoCommit(true);
			}
		}
	}

	private static final ThreadLocal<Slot> SLOT = ThreadLocal.withInitial(Slot::new);

	private PrintWriter logWriter;

	@Override
	public Connection getConnection() throws SQLException {
		Slot slot = SLOT.get();
		slot.physical();
		return Db2Compat.handle(slot);
	}

	/**
	 * The user name and password are ignored in this stub, unlike a JDBC DataSource, which
	 * connects with the given credentials.
	 */
	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return getConnection();
	}

	/** True while the thread runs inside a container transaction. */
	public static boolean inTransaction() {
		return SLOT.get().inTx;
	}

	/** Starts the thread's container transaction. */
	public static void begin() throws SQLException {
		Slot slot = SLOT.get();
		Connection c = slot.physical();
		if (!c.getAutoCommit()) {
			c.commit();
		}
		c.setAutoCommit(false);
		slot.inTx = true;
		slot.rollbackOnly = false;
	}

	public static void setRollbackOnly() {
		Slot slot = SLOT.get();
		if (!slot.inTx) {
			throw new IllegalStateException("no transaction");
		}
		slot.rollbackOnly = true;
	}

	public static boolean getRollbackOnly() {
		Slot slot = SLOT.get();
		if (!slot.inTx) {
			throw new IllegalStateException("no transaction");
		}
		return slot.rollbackOnly;
	}

	/**
	 * Ends the thread's container transaction: commits, or rolls back when it was marked
	 * rollback-only. Returns false if it was rolled back.
	 */
	public static boolean end() throws SQLException {
		Slot slot = SLOT.get();
		boolean commit = !slot.rollbackOnly;
		slot.inTx = false;
		slot.rollbackOnly = false;
		Connection c = slot.physical;
		if (c == null || c.isClosed()) {
			return commit;
		}
		try {
			if (!commit) {
				c.rollback();
			}
		} finally {
			slot.reset(commit);
		}
		return commit;
	}

	@Override
	public PrintWriter getLogWriter() {
		return logWriter;
	}

	@Override
	public void setLogWriter(PrintWriter out) {
		logWriter = out;
	}

	/**
	 * The timeout is ignored in this stub and getLoginTimeout always gives 0, unlike a JDBC
	 * DataSource, which keeps the value set.
	 */
	@Override
	public void setLoginTimeout(int seconds) {
	}

	@Override
	public int getLoginTimeout() {
		return 0;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
