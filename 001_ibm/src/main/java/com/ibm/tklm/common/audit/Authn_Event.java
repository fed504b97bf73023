/*
 * Records one login attempt under the authentication type, with no resource set.
 */
package com.ibm.tklm.common.audit;

/**
 * A login attempt.
 */
public class Authn_Event extends AuditEvent {

	public Authn_Event(Object source, String action, String user, boolean outcome) {
		super(Audit.AUTHENTICATION, source, action, user, outcome);
	}
}
