/*
 * Exposes replication control to callers through one shared handler: start, stop, status, and
 * on-demand replication to one host or to all hosts. Each public method is synchronized on the
 * single instance. It first writes two success audit records with a localized message, then
 * delegates to the ReplicationBackupDaemon singleton or reads ReplicationStatus. statusReplication
 * also fetches and re-initializes the shared static ReplicationConfig before reading the last
 * successful replication date from it. It packs its answers into a five-element list whose
 * positions callers depend on.
 */
package com.ibm.tklm.server.replication.handlers;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.server.api.spi.impl.ReplicationAuditCollector;
import com.ibm.tklm.server.replication.ReplicationBackupDaemon;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.util.ArrayList;
import java.util.Calendar;

/* ---------------------------------------------------------------- */
/* Replication Handler class. */
/* ---------------------------------------------------------------- */
public class ReplicationHandler {

	/**
	 * Shared by all calls. It is replaced and re-initialized on each statusReplication call, and
	 * keeps its earlier value if fetching the instance throws.
	 */
	private static ReplicationConfig rconfig = null;

	private static KMSDebug debug = KMSDebug.getDebug();

	private static String className = "com.ibm.tklm.server.replication.handlers.ReplicationHandler";

	private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();

	/**
	 * Supplies the localized audit text, looked up by message id.
	 */
	private PropertyResource resource = new PropertyResource("com.ibm.tklm.messages.");

	private static ReplicationHandler theInstance = null;

	/**
	 * Creates the handler on the first call and returns that same object afterwards, so the
	 * synchronized methods below all lock one monitor.
	 */
	public static ReplicationHandler getInstance() {
		// check to see if the singleton exists, if it doesnt, create it and
		// return
		if (theInstance == null) {
			theInstance = new ReplicationHandler();
		}
		return theInstance;
	}

	public synchronized int startReplication()throws KLMException  {

		debug.entry("replication", className, "startReplication");
		// Audit
		auditObject.auditSuccess_ConfigMng(this, "retrieve", "startReplication(). ", resource.getFormattedString("CTGKM2239I", null));
		// Each operation is recorded twice, once as general configuration management and once as
		// replication configuration management. Both records are written before the daemon is
		// called, so they exist even when that call then throws.
		auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "startReplication(). ", resource.getFormattedString("CTGKM2239I", null));
		ReplicationBackupDaemon rbd = ReplicationBackupDaemon.getInstance();
		// The daemon's integer code is passed back to the caller unchanged.
		int result = rbd.replicationStart();

		debug.exit("replication", className, "startReplication");
		return result;
	}

	public synchronized int stopReplication()throws KLMException  {

		debug.entry("replication", className, "stopReplication");
		// Audit
		auditObject.auditSuccess_ConfigMng(this, "retrieve", "stopReplication(). ", resource.getFormattedString("CTGKM2240I", null));
		auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "stopReplication(). ", resource.getFormattedString("CTGKM2240I", null));
		ReplicationBackupDaemon rbd = ReplicationBackupDaemon.getInstance();
		int result = rbd.replicationStop();

		debug.exit("replication", className, "stopReplication");
		return result;
	}

	public synchronized ArrayList statusReplication() throws KLMException {

		debug.entry("replication", className, "statusReplication");
		// Audit
		auditObject.auditSuccess_ConfigMng(this, "retrieve", "statusReplication(). ", resource.getFormattedString("CTGKM2241I", null));
		auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "statusReplication(). ", resource.getFormattedString("CTGKM2241I", null));
		// reload the replication configuration
		try {
			// A failure here is only traced, not rethrown. The read of
			// lastSuccessfulReplicationDate below then uses whatever rconfig already held.
			rconfig = ReplicationConfig.getInstance();
			if (rconfig != null) {
				rconfig.init();
			}
		} // end try
		catch (KLMException e) {
			debug.trace("replication", this.getClass().getName(), "statusReplication()", "Error getting instance of ReplicationStatus or ReplicationConfig.", e);
		}
		ReplicationStatus rs = ReplicationStatus.getInstance();

		Boolean repRunning = rs.isReplicationRunning();
		Boolean repListenerRunning = rs.getListenerRunning();
		Boolean repRoleIsMaster = ReplicationConfigValidator.isMaster();
		String lastReplication = null;
		try {
			lastReplication = (String) rconfig.get("lastSuccessfulReplicationDate");
		} catch (KLMException e) {
			debug.trace("replication", this.getClass().getName(), "statusReplication()", "KLMException updating the replication config file with the lastSuccessfulReplicationDate.", e);
		}

		String nextReplication = null;
		long nextRep = 0;
		// The stored time is reported in one of three ways. A value of -1 gives the marker
		// scheduledtimereached, and 0 gives null for no schedule. Any other value, such as a
		// millisecond timestamp, is converted through Calendar and shown as a Date string in the
		// default time zone.
		nextRep = rs.getTimeOfNextScheduledEvent(); // get the next rep time in
		// millisecs
		debug.trace("replication", this.getClass().getName(), "statusReplication()", "Scheduled time in millisecs is: " + rs.getTimeOfNextScheduledEvent() + " millisecs.");
		if (nextRep != -1) { // check for scheduled reached yet
			Calendar mydate = Calendar.getInstance();
			mydate.setTimeInMillis(nextRep);
			if (nextRep != 0)
				nextReplication = mydate.getTime().toString(); // set the time
			else
				nextReplication = null; // next rep is 0, so there is no
			// replication scheduled so set it
			// the date to null
		} else
			nextReplication = "scheduledtimereached"; // the scheduled time
		// has been reached and the
		// next time is not yet known

		ArrayList<Object> statusArray = new ArrayList<Object>();
		// Positions are fixed: 0 is the running flag, 1 the master role, 2 the last successful
		// date, 3 the next scheduled time, and 4 the listener running flag.
		statusArray.add(repRunning);
		statusArray.add(repRoleIsMaster);
		statusArray.add(lastReplication);
		statusArray.add(nextReplication);
		statusArray.add(repListenerRunning);

		debug.exit("replication", className, "statusReplication");
		return statusArray;
	}

	public synchronized ArrayList replicateOne(String hostname, int port) throws KLMException {

		debug.entry("replication", className, "replicateOne");
		// Audit
		auditObject
				.auditSuccess_ConfigMng(this, "retrieve", "replicateOne(). ", resource.getFormattedString("CTGKM2242I", null));
		auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "replicateOne(). ", resource.getFormattedString("CTGKM2242I", null));

		debug.trace("replication", className, "replicateOne()", "Enter replicateOne().");
		ReplicationBackupDaemon rbd = ReplicationBackupDaemon.getInstance();
		debug.trace("replication", className, "replicateOne()", "Initialize replicationNowCLI().");
		// Passing true with a hostname and port targets one peer, while replicateAll passes false,
		// null and 0 instead. The target is set here, before replicationNow(true) starts the run.
		rbd.InitializeReplicationNowCLI(true, hostname, port);
		debug.trace("replication", className, "replicateOne()", "Kick-off replicationNow().");
		int result = rbd.replicationNow(true);
		debug.trace("replication", className, "replicateOne()", "Result from Replication Now() " + result);
		// return the resultArray
		ArrayList resultArray = rbd.getReplicationNowCLIResults();
		debug.trace("replication", className, "replicateOne()", "Back from resultReplication()");

		debug.exit("replication", className, "replicateOne");
		return resultArray;
	}

	public synchronized ArrayList replicateAll() throws KLMException {

		debug.entry("replication", className, "replicateAll");
		// Audit
		auditObject.auditSuccess_ConfigMng(this, "retrieve", "replicateAll(). ", resource.getFormattedString("CTGKM2242I", null));
		auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "replicateAll(). ", resource.getFormattedString("CTGKM2242I", null));

		ReplicationBackupDaemon rbd = ReplicationBackupDaemon.getInstance();
		debug.trace("replication", className, "replicateAll()", "Initialize replicationNowCLI().");
		rbd.InitializeReplicationNowCLI(false, null, 0);
		// The integer code from this run is not kept, so the caller sees only the result list read
		// next.
		rbd.replicationNow(true);
		// return the resultArray
		ArrayList resultArray = rbd.getReplicationNowCLIResults();

		debug.exit("replication", className, "replicateAll");
		return resultArray;
	}
}
