package com.ibm.tklm.common.audit;

import java.util.Arrays;

/**
 * An authorization decision: which policies decided about which user and resource.
 */
public class Authz_Event extends AuditEvent {

	private final String[] policies;

	public Authz_Event(Object source, String action, String[] policies, String user, String resource, boolean outcome) {
		super(Audit.AUTHORIZATION, source, action, new UserInfo(user), new ResourceInfo(resource, "operation"),
				new AuditOutcomeType(outcome));
		this.policies = policies;
	}

	@Override
	protected String getDetails() {
		return policies == null ? null : "policies=" + Arrays.toString(policies);
	}
}
