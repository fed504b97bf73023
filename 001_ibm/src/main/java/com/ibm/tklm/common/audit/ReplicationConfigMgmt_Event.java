package com.ibm.tklm.common.audit;

/**
 * A change of the replication configuration, written to the replication audit log.
 */
public class ReplicationConfigMgmt_Event extends AuditEvent {

	public ReplicationConfigMgmt_Event(Object source, String action, String user, boolean outcome) {
		// Shares configuration_management with ConfigMgmt_Event; the log it lands in depends on
		// which Audit instance records it.
		super(Audit.CONFIGURATION_MANAGEMENT, source, action, user, outcome);
	}
}
