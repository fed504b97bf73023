/*
 * Keeps one lazily created replication audit log for the process. init reads the log file name
 * from the replication configuration and passes it to the inherited setUp with ALL and both
 * outcomes. If no name is set, it uses logs/replication/replication_audit.log, built with the
 * platform separator.
 */
package com.ibm.tklm.common.audit;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;

/**
 * The replication audit log, named by replication.auditLogName in the replication configuration.
 * All replication events are audited, successes and failures.
 */
public class ReplicationAudit extends Audit {

	public static final String LOG_NAME = "replication.auditLogName";

	private static final String DEFAULT_LOG_NAME = "logs" + File.separator + "replication" + File.separator + "replication_audit.log";

	/**
	 * Created on first call of getInstance under the class lock; every later call returns this
	 * object.
	 */
	private static ReplicationAudit theInstance = null;

	protected ReplicationAudit() {
	}

	public static synchronized ReplicationAudit getInstance() {
		if (theInstance == null) {
			theInstance = new ReplicationAudit();
		}
		return theInstance;
	}

	public synchronized void init(ReplicationConfig config) throws KLMException {
		String name = null;
		// A null config and an absent property both end in the default log name.
		if (config != null) {
			name = (String) config.get(LOG_NAME);
		}
		// The outcome list is SUCCESS and FAILURE joined by a comma.
		setUp(ALL, SUCCESS + "," + FAILURE, name == null ? DEFAULT_LOG_NAME : name);
	}
}
