package com.ibm.tklm.common.audit;

/**
 * A replication backup or restore step, written to the replication audit log.
 */
public class Replication_ResourceMgmt_Event extends AuditEvent {

	public Replication_ResourceMgmt_Event(Object source, String action, String user, boolean outcome) {
		// Audited under the replication type.
		super(Audit.REPLICATION, source, action, user, outcome);
	}
}
