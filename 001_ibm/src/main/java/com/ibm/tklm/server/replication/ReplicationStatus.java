/*
 * Holds process-wide replication state in static fields behind a lazily created singleton, and
 * starts and stops the replication thread. startReplication gets a thread from
 * ReplicationConfigPoller.replaceExistingInstance, starts it and marks replication as running.
 * stopReplication stops that thread and waits for it to end; if it ends,
 * cleaningUpafterStopReplication resets the shared flags. Both methods record success or failure
 * with the audit collector, using formatted message codes. The other accessors read and write
 * flags, backup identifiers, master connection details and timing values, and because these are
 * static, every instance and caller sees the same values.
 */
package com.ibm.tklm.server.replication;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.server.api.spi.impl.ReplicationAuditCollector;
import com.ibm.tklm.server.replication.transport.ReplicationSSLTransport;

import java.util.Date;

public class ReplicationStatus {

	// This is the singleton instance of this class
	private static ReplicationStatus RSInstance = null;

	// the replication thread itself!
	private static Thread rcpThread = null;

	/**
	 * Assigned by the constructor from Config.getInstance(), so each new instance refreshes this
	 * shared reference.
	 */
	private static Config config = null;

	/**
	 * Epoch milliseconds of the last successful replication, where 0 means none has been recorded;
	 * getLastSuccessfulReplication turns 0 into a null return.
	 */
	private static long lastSuccessfulReplication = 0;

	private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Used both as the trace source name and as the default class name that getInstance() loads by
	 * reflection.
	 */
	private static final String REPSTATCLASS = "com.ibm.tklm.server.replication.ReplicationStatus";

	/**
	 * Set by setBackupPW; clearBackupPW stores an empty string here rather than null.
	 */
	private static String bkpPassword = null;

	/**
	 * Read and written by both the BackupIdent and the BackupFilename accessor pairs, so the two
	 * names share one value.
	 */
	private static String bkpIdent = null;
	
	private static ReplicationSSLTransport repMasterSSLTransport = null;

	private static String repMasterAddress = null;

	/**
	 * This flag and the activity flags below are reset to false by cleaningUpafterStopReplication
	 * after a successful stop.
	 */
	private static boolean cloneRestoreImmediately = false;

	private static boolean replicationRunning = false;

	private static boolean listenerRunning = false;

	private static boolean replicatingNow = false;

	private static boolean restoringNow = false;

	private static boolean scheduledBackup = false;

	private static long timeOfNextScheduledEvent = 0;

	/**
	 * Starts as the four-letter string "null", not a null reference, until setMasterDB2Instance is
	 * called.
	 */
	private static String MasterDB2Instance = "null";

	/**
	 * Per-instance message source; stopReplication and startReplication format message codes
	 * through it for their audit entries.
	 */
	private PropertyResource resource = new PropertyResource(
			"com.ibm.tklm.messages.");

	/**
	 * Defaults to 25; setMaxclones replaces it with any int without a range check.
	 */
	private static int maxclones = 25;

	private static boolean listenerReceivingNow = false;

	/**
	 * Cleared at the start of every startReplication call and set to true by the cleanup after a
	 * successful stop.
	 */
	private static boolean replicationExitFinished = false;

	/**
	 * Shared by all instances; each start and stop outcome is written to it under two audit
	 * categories.
	 */
	private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();
	
	private static ReplicationConfig rconfig = null;
	

	/**
	 * Refreshes the shared config; a KLMException is only traced, so construction still completes.
	 */
	public ReplicationStatus() {
		try {
			this.config = Config.getInstance();
			if( config == null )config.init();
		} catch (KLMException e) {
			debug.trace("replication", REPSTATCLASS, "ReplicationStatus()",
					"Error getting instance of required classes.", e);
		}
	}

	/**
	 * 
	 * @return int equal to one of the following: 0 = success. 1 = timeout. -1 =
	 *         replication was already stopped.
	 */
	public int stopReplication() {
		// The local codes match the javadoc: 0 means stopped, 1 means the thread outlived the
		// wait, and -1 means nothing was running.
		String method = "stopReplication()";
		debug.entry("replication", REPSTATCLASS, method);
		final int success = 0;
		final int fail = 1;
		final int alreadystopped = -1;
		final int timeout = 300;

		// Acts only when the running flag is set and a thread reference exists; otherwise it
		// returns -1 and changes no state.
		if (replicationRunning && (rcpThread != null)) {
			debug
					.trace("replication", REPSTATCLASS, method,
							"Issuing stop to replication thread.");
			// Thread.stop only asks the thread to end, so the sleep and join that follow give it
			// time to finish before its state is judged.
			rcpThread.stop();

			// give the stopped thread a second before cleaning up
			try {
				// An interrupt during this one-second pause is traced and ignored, and the join
				// still runs.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				debug
						.trace("replication", REPSTATCLASS, method,
								"Sleep interrupted.", e);
			}

			// Waits up to 300000 ms, or five minutes, for the thread to end.
			try {
				rcpThread.join(300000);
			} catch (InterruptedException e) {
				debug
						.trace("replication", REPSTATCLASS, method,
								"Wait for replication thread interrupted.", e);
			}

			// A thread still alive after the join counts as a timeout, so both failure audits are
			// written and the running flag and thread reference stay as they were, which lets a
			// later call try again.
			if ((rcpThread.isAlive())
					&& ((rcpThread != null) || replicationRunning)) { // timeout
				debug.trace("replication", REPSTATCLASS, method,
						"stopReplication has timed out!");
				// Audit: [datetime] userID resourceMngApplication.stopReplication
				// userID: userID of the TKLM user
				// resourceMngApplication.stopReplication: NLS
				// message corresponding to message code CTGKM2124E
				 
				auditObject.auditFailure_ResourceMng(this, "execute",
						"stopReplication. ",
						resource.getFormattedString("CTGKM2124E", null));
				 
				auditObject.auditFailure_Replication_ResourceMng(this,
						"execute", "stopReplication. ",
						resource.getFormattedString("CTGKM2124E", null));
				debug.exit("replication", REPSTATCLASS, method);
				return fail;
			} else { // stopped successfully!
				// Cleanup runs before the running flag is cleared, so the thread reference and
				// activity flags are already reset when the flag turns false.
				cleaningUpafterStopReplication();
				replicationRunning = false;
				// Audit: [datetime] userID resourceMngApplication.stopReplication
				// userID: userID of the TKLM user
				// resourceMngApplication.stopReplication: NLS
				// message corresponding to message code CTGKM2208I
				 
				auditObject.auditSuccess_ResourceMng(this, "execute",
						"stopReplication. ",
						resource.getFormattedString("CTGKM2208I", null));
				 
				auditObject.auditSuccess_Replication_ResourceMng(this,
						"execute", "stopReplication. ", resource
								.getFormattedString("CTGKM2208I", null));
				debug.exit("replication", REPSTATCLASS, method);
				return success;
			}
		} else {
			debug.trace("replication", REPSTATCLASS, method,
					"Replication thread already stopped.");
			return alreadystopped;

		}
	}

	/**
	 * Drops the thread reference and resets the activity flags so a later startReplication begins
	 * from an idle state. It marks the exit as finished but leaves the backup, master and timing
	 * fields untouched.
	 */
	private void cleaningUpafterStopReplication() {
		final String method = "cleanUpafterStopReplication()";
		debug.entry("replication", REPSTATCLASS, method);
		rcpThread = null;
		setReplicationExitFinished(true);
		setRestoringNowFalse();
		setReplicatingNowFalse();
		setListenerReceivingNow(false);
		setScheduledBackup(false);
		setListenerRunning(false);
		setCloneRestoreImmediately(false);
		debug.exit("replication", REPSTATCLASS, method);
	}

	/**
	 * 
	 * @return 0 = success. 1 = the replication thread could not be created.
	 *         -1 = replication was already started.
	 */
	public int startReplication() {
		final int success = 0;
		final int fail = 1;
		final int alreadystarted = -1;
		String method = "startReplication()";
		debug.entry("replication", REPSTATCLASS, method);
		// Runs before the running check, so the exit-finished flag is cleared even when the call
		// returns -1.
		setReplicationExitFinished(false);
		if (!replicationRunning) {
			try {
				debug.trace("replication", REPSTATCLASS, method,
						"Creating a new Replication thread.");
				// When replaceExistingInstance throws, both failure audits are written and 1 is
				// returned, with replicationRunning still false and no thread started.
				rcpThread = ReplicationConfigPoller.replaceExistingInstance();
			} catch (KLMException e) {
				auditObject.auditFailure_ResourceMng(this, "execute",
						"ReplicationStatus. ", resource
								.getFormattedString("CTGKM2234I", null), e);
				auditObject.auditFailure_Replication_ResourceMng(this,
						"execute", "ReplicationStatus. ", resource
								.getFormattedString("CTGKM2234I", null), e);
				debug.trace("replication", REPSTATCLASS, method,
						"Exception when getting instance of ReplicationConfigPoller.",
						e);
				debug.exit("replication", REPSTATCLASS, method);
				return fail;
			}
			auditObject.auditSuccess_ResourceMng(this, "execute",
					"ReplicationStatus. ", resource.getFormattedString(
							"CTGKM2234I", null));
			auditObject.auditSuccess_Replication_ResourceMng(this, "execute",
					"ReplicationStatus. ", resource.getFormattedString(
							"CTGKM2234I", null));
			debug.trace("replication", REPSTATCLASS, method,
					"Start the new replication loop thread.");
			// The thread is started before the running flag is set, so isReplicationRunning can
			// briefly report false while the new thread is already active.
			rcpThread.start();
			debug.exit("replication", REPSTATCLASS, method);
			replicationRunning = true;
			return success;
		} else {
			debug.trace("replication", REPSTATCLASS, method,
					"Replication Thread already started.");
			debug.exit("replication", REPSTATCLASS, method);
			return alreadystarted;
		}

	}

	/**
	 * Creates the singleton on first use by loading the named class reflectively, which allows a
	 * subclass name to be given. After that, the existing instance is returned whatever name is
	 * passed. Reflection failures are wrapped in KLMException.
	 */
	public static ReplicationStatus getInstance(String configClass)
			throws KLMException {
		try {
			if (RSInstance == null) {
				Class c = Class.forName(configClass);
				RSInstance = (ReplicationStatus) c.newInstance();
			}
		} catch (ClassNotFoundException e) {
			throw new KLMException(e);
		} catch (InstantiationException e) {
			throw new KLMException(e);
		} catch (IllegalAccessException e) {
			throw new KLMException(e);
		}
		return RSInstance;
	}

	public static ReplicationStatus getInstance() throws KLMException {
		return getInstance(REPSTATCLASS);
	}

	/**
	 * Returns null when no replication has been recorded (value 0). Otherwise it loads the stored
	 * milliseconds into a Date and returns Date.toString(), for example 1000 gives a string for
	 * one second past the epoch in local time.
	 */
	public String getLastSuccessfulReplication() {

		debug.entry("replication", REPSTATCLASS, "getLastSuccessfulReplication()");
		Date lastrep = new Date();

		if (lastSuccessfulReplication == 0) {
			return null;
		} else {
			lastrep.setTime(lastSuccessfulReplication);
			debug.exit("replication", REPSTATCLASS, "getLastSuccessfulReplication()");
			return lastrep.toString();
		}
	}

	/**
	 * Autoboxes the stored value, so "none recorded" comes back as 0 rather than null.
	 */
	public Long getLastSuccessfulReplicationTime() {
		debug.exit("replication", REPSTATCLASS, "getLastSuccessfulReplicationTime()");
		return lastSuccessfulReplication;
	}

	public boolean isReplicationRunning() {
		debug.entry("replication", REPSTATCLASS, "isReplicationRunning()");
		debug.exit("replication", REPSTATCLASS, "isReplicationRunning()");
		return replicationRunning;
	}

	public void setReplicationRunningTrue() {
		debug.entry("replication", REPSTATCLASS, "setReplicationRunningTrue()");
		debug.exit("replication", REPSTATCLASS, "setReplicationRunningTrue()");
		replicationRunning = true;
	}

	public void setReplicatingNowTrue() {
		debug.entry("replication", REPSTATCLASS, "setReplicatingNowTrue()");
		debug.exit("replication", REPSTATCLASS, "setReplicatingNowTrue()");
		replicatingNow = true;
	}

	public void setReplicatingNowFalse() {
		debug.entry("replication", REPSTATCLASS, "setReplicatingNowFalse()");
		debug.exit("replication", REPSTATCLASS, "setReplicatingNowFalse()");
		replicatingNow = false;
	}

	public boolean getReplicatingNow() {
		return replicatingNow;
	}

	public void setRestoringNowTrue() {
		debug.entry("replication", REPSTATCLASS, "setRestoringNowTrue()");
		debug.exit("replication", REPSTATCLASS, "setRestoringNowTrue()");
		restoringNow = true;
	}

	public void setRestoringNowFalse() {
		debug.entry("replication", REPSTATCLASS, "setRestoringNowFalse()");
		debug.exit("replication", REPSTATCLASS, "setRestoringNowFalse()");
		restoringNow = false;
	}

	public boolean getRestoringNow() {
		return restoringNow;
	}

	/**
	 * The parameter shadows the static field, so the assignment qualifies the field with the class
	 * name.
	 */
	public void setLastSuccessfulReplication(long lastSuccessfulReplication) {
		final String method = "setLastSuccessfulReplication()";
		debug.entry("replication", REPSTATCLASS, method,
				new Object[] { "receiving parameter: "
						+ lastSuccessfulReplication });
		ReplicationStatus.lastSuccessfulReplication = lastSuccessfulReplication;
		debug.exit("replication", REPSTATCLASS, method);
	}

	public static String getBackupPW() {
		debug.entry("replication", REPSTATCLASS, "getBackupPW()");
		debug.exit("replication", REPSTATCLASS, "getBackupPW()");
		return ReplicationStatus.bkpPassword;
	}

	/**
	 * No check is made on the value, so null or empty strings are stored as given.
	 */
	public static void setBackupPW(String pw) {
		debug.entry("replication", REPSTATCLASS, "setBackupPW()");
		ReplicationStatus.bkpPassword = pw;
		debug.exit("replication", REPSTATCLASS, "setBackupPW()");
	}

	/**
	 * getBackupPW returns the empty string after this call, not null.
	 */
	public static void clearBackupPW() {
		debug.entry("replication", REPSTATCLASS, "clearBackupPW()");
		ReplicationStatus.bkpPassword = "";
		debug.exit("replication", REPSTATCLASS, "clearBackupPW()");
	}

	public static String getBackupIdent() {
		debug.entry("replication", REPSTATCLASS, "getBackupIdent()");
		debug.exit("replication", REPSTATCLASS, "getBackupIdent()");
		return ReplicationStatus.bkpIdent;
	}

	public static void setBackupIdent(String backupident) {
		debug.entry("replication", REPSTATCLASS, "setBackupIdent()");
		ReplicationStatus.bkpIdent = backupident;
		debug.exit("replication", REPSTATCLASS, "setBackupIdent()");
	}

	/**
	 * Alias of getBackupIdent: after setBackupFilename("x"), getBackupIdent also returns "x".
	 */
	public static String getBackupFilename() {
		debug.entry("replication", REPSTATCLASS, "getBackupFilename()");
		debug.exit("replication", REPSTATCLASS, "getBackupFilename()");
		return ReplicationStatus.bkpIdent;
	}

	/**
	 * Overwrites the same field as setBackupIdent, so whichever setter ran last wins.
	 */
	public static void setBackupFilename(String backupident) {
		debug.entry("replication", REPSTATCLASS, "setBackupFilename()");
		ReplicationStatus.bkpIdent = backupident;
		debug.exit("replication", REPSTATCLASS, "setBackupFilename()");
	}

	/**
	 * @return the repMasterAddress
	 */
	public static String getMasterAddress() {
		debug.entry("replication", REPSTATCLASS, "getMasterAddress()");
		debug.exit("replication", REPSTATCLASS, "getMasterAddress()");
		return repMasterAddress;
	}

	/**
	 * @param address
	 *            the repMasterAddress to set
	 */
	public static void setMasterAddress(String address) {
		debug.entry("replication", REPSTATCLASS, "setMasterAddress()");
		ReplicationStatus.repMasterAddress = address;
		debug.exit("replication", REPSTATCLASS, "setMasterAddress()");
	}
	
	/**
	 * Returns whatever transport was last stored by setMasterSSLTransport, or null if none was
	 * stored.
	 */
	public static ReplicationSSLTransport getMasterSSLTransport() {
		debug.entry("replication", REPSTATCLASS, "getMasterSSLTransport()");
		debug.exit("replication", REPSTATCLASS, "getMasterSSLTransport()");
		return repMasterSSLTransport;
	}

	public static void setMasterSSLTransport(ReplicationSSLTransport ssltransport) {
		debug.entry("replication", REPSTATCLASS, "setMasterSSLTransport()");
		ReplicationStatus.repMasterSSLTransport = ssltransport;
		debug.exit("replication", REPSTATCLASS, "setMasterSSLTransport()");
	}

	/**
	 * @return the cloneRestoreImmediately
	 */
	public static boolean getCloneRestoreImmediately() {
		debug.entry("replication", REPSTATCLASS, "getCloneRestoreImmediately()");
		debug.exit("replication", REPSTATCLASS, "getCloneRestoreImmediately()");
		return cloneRestoreImmediately;
	}

	/**
	 * @param restoreImmediately
	 *            the cloneRestoreImmediately to set
	 */
	public static void setCloneRestoreImmediately(boolean restoreImmediately) {
		debug.entry("replication", REPSTATCLASS, "setCloneRestoreImmediately()");
		ReplicationStatus.cloneRestoreImmediately = restoreImmediately;
		debug.exit("replication", REPSTATCLASS, "setCloneRestoreImmediately()");
	}

	/**
	 * Reads the flag without trace output; the flag is true only between a successful stop and the
	 * next start attempt.
	 */
	public static boolean isReplicationExitFinished() {
		return replicationExitFinished;
	}

	public static void setReplicationExitFinished(
			boolean replicationExitFinished) {
		debug
				.entry("replication", REPSTATCLASS,
						"setReplicationExitFinished()");
		ReplicationStatus.replicationExitFinished = replicationExitFinished;
		debug.exit("replication", REPSTATCLASS, "setReplicationExitFinished()");
	}

	/**
	 * @return the listenerRunning
	 */
	public boolean getListenerRunning() {
		return listenerRunning;
	}

	/**
	 * @param value
	 *            the listenerRunning to set
	 */
	public void setListenerRunning(boolean value) {
		debug.entry("replication", REPSTATCLASS, "setListenerRunning()");
		listenerRunning = value;
		debug.exit("replication", REPSTATCLASS, "setListenerRunning()");
	}

	/**
	 * Cleared by the cleanup after a successful stop; no code in this class sets it to true.
	 */
	public static boolean isScheduledBackup() {
		return scheduledBackup;
	}

	public static void setScheduledBackup(boolean scheduledBackup) {
		debug.entry("replication", REPSTATCLASS, "setScheduledBackup()");
		ReplicationStatus.scheduledBackup = scheduledBackup;
		debug.exit("replication", REPSTATCLASS, "setScheduledBackup()");
	}

	/**
	 * Returns the static cap, 25 unless setMaxclones changed it.
	 */
	public static int getMaxclones() {
		debug.entry("replication", REPSTATCLASS, "getMaxclones()");
		debug.exit("replication", REPSTATCLASS, "getMaxclones()");
		return maxclones;
	}

	public static void setMaxclones(int maxclones) {
		debug.entry("replication", REPSTATCLASS, "setMaxclones()");
		ReplicationStatus.maxclones = maxclones;
		debug.exit("replication", REPSTATCLASS, "setMaxclones()");
	}

	public long getTimeOfNextScheduledEvent() {
		debug.entry("replication", REPSTATCLASS, "getTimeOfNextScheduledEvent()");
		debug.exit("replication", REPSTATCLASS, "getTimeOfNextScheduledEvent()");
		return timeOfNextScheduledEvent;
	}

	/**
	 * Stores the value as given; this class neither validates nor reads it beyond the getter.
	 */
	public void setTimeOfNextScheduledEvent(long timeOfNextScheduledEvent) {
		debug.entry("replication", REPSTATCLASS, "setTimeOfNextScheduledEvent()");
		ReplicationStatus.timeOfNextScheduledEvent = timeOfNextScheduledEvent;
		debug.exit("replication", REPSTATCLASS, "setTimeOfNextScheduledEvent()");
	}

	public static boolean isListenerReceivingNow() {
		debug.entry("replication", REPSTATCLASS, "isListenerReceivingNow()");
		debug.exit("replication", REPSTATCLASS, "isListenerReceivingNow()");
		return listenerReceivingNow;
	}

	/**
	 * The cleanup after a successful stop calls this with false.
	 */
	public static void setListenerReceivingNow(boolean listenerReceivingNow) {
		debug.entry("replication", REPSTATCLASS, "setListenerReceivingNow()");
		ReplicationStatus.listenerReceivingNow = listenerReceivingNow;
		debug.exit("replication", REPSTATCLASS, "setListenerReceivingNow()");
	}

	public void setMasterDB2Instance(String dB2Inst) {
		debug.entry("replication", REPSTATCLASS, "setMasterDB2Instance()");
		ReplicationStatus.MasterDB2Instance = dB2Inst;
		debug.exit("replication", REPSTATCLASS, "setMasterDB2Instance()");
	}

	/**
	 * Returns the string "null" until a master instance name has been set.
	 */
	public String getMasterDB2Instance() {
		debug.entry("replication", REPSTATCLASS, "getMasterDB2Instance()");
		debug.exit("replication", REPSTATCLASS, "getMasterDB2Instance()");
		return MasterDB2Instance;

	}

}
