/*
 * Holds the fields of one audit record, all fixed at construction except the message. toString
 * joins them into the single line that Audit.record appends to the log. Subclasses add their own
 * fields by overriding getDetails.
 */
package com.ibm.tklm.common.audit;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One audit record: the event type, when, who, what was done to which resource, the outcome and
 * an optional message.
 */
public abstract class AuditEvent {

	private final String eventType;
	private final Object source;
	private final String action;
	private final UserInfo user;
	private final ResourceInfo resource;
	private final AuditOutcomeType outcome;
	/**
	 * Stamped when the event object is created, not when Audit.record writes it.
	 */
	private final Date time = new Date();
	private String auditMsg;

	protected AuditEvent(String eventType, Object source, String action, UserInfo user, ResourceInfo resource,
			AuditOutcomeType outcome) {
		this.eventType = eventType;
		this.source = source;
		this.action = action;
		this.user = user;
		this.resource = resource;
		// A null outcome counts as success, so getOutcome never returns null and Audit.record can
		// call toString on it safely.
		this.outcome = outcome == null ? new AuditOutcomeType(true) : outcome;
	}

	protected AuditEvent(String eventType, Object source, String action, String user, boolean outcome) {
		this(eventType, source, action, new UserInfo(user), null, new AuditOutcomeType(outcome));
	}

	public String getEventType() {
		return eventType;
	}

	public AuditOutcomeType getOutcome() {
		return outcome;
	}

	public void setAuditMsg(String auditMsg) {
		this.auditMsg = auditMsg;
	}

	public String getAuditMsg() {
		return auditMsg;
	}

	/** Further fields of the record, "name=value" pairs separated by ", ". */
	protected String getDetails() {
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(time));
		sb.append(" [").append(eventType).append("] outcome=").append(outcome);
		sb.append(", action=").append(action);
		sb.append(", user=").append(user);
		if (source != null) {
			// Only the source's class name is written, not the object's own text.
			sb.append(", source=").append(source.getClass().getName());
		}
		if (resource != null) {
			sb.append(", resource=").append(resource);
		}
		String details = getDetails();
		// A null from getDetails adds nothing; any other value follows ", " exactly as returned.
		if (details != null) {
			sb.append(", ").append(details);
		}
		if (auditMsg != null) {
			sb.append(", message=").append(auditMsg);
		}
		return sb.toString();
	}
}
