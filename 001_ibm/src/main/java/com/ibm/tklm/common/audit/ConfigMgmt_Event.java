package com.ibm.tklm.common.audit;

/**
 * A change of the server configuration.
 */
public class ConfigMgmt_Event extends AuditEvent {

	public ConfigMgmt_Event(Object source, String action, String user, boolean outcome) {
		// Audited under configuration_management, with no resource.
		super(Audit.CONFIGURATION_MANAGEMENT, source, action, user, outcome);
	}
}
