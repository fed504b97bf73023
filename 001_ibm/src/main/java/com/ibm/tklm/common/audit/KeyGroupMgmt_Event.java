package com.ibm.tklm.common.audit;

/**
 * A change of a key group.
 */
public class KeyGroupMgmt_Event extends AuditEvent {

	public KeyGroupMgmt_Event(Object source, String action, String user, boolean outcome) {
		// Uses key_management, the same type as MgmtKey_Event, so one setting covers both.
		super(Audit.KEY_MANAGEMENT, source, action, user, outcome);
	}
}
