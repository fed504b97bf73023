package com.ibm.tklm.common.audit;

/**
 * The end of a login session (logout, idle timeout).
 */
public class AuthnTerminate_Event extends AuditEvent {

	private final String reason;

	public AuthnTerminate_Event(Object source, String action, String user, String reason, boolean outcome) {
		// Audited under authorization_terminate, so enabling authentication alone does not log it.
		super(Audit.AUTHORIZATION_TERMINATE, source, action, user, outcome);
		this.reason = reason;
	}

	@Override
	protected String getDetails() {
		return reason == null ? null : "reason=" + reason;
	}
}
