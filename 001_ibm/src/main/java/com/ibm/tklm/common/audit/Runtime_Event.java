package com.ibm.tklm.common.audit;

/**
 * A runtime event (a listener started or stopped, a server-side failure).
 */
public class Runtime_Event extends AuditEvent {

	public Runtime_Event(Object source, String action, String msg, boolean outcome) {
		// No user is known, so the record shows user=null. The message goes in as the audit
		// message.
		super(Audit.RUNTIME, source, action, (String) null, outcome);
		setAuditMsg(msg);
	}

	public Runtime_Event(Object source, String action, UserInfo user, ResourceInfo resource, AuditOutcomeType outcome) {
		super(Audit.RUNTIME, source, action, user, resource, outcome);
	}
}
