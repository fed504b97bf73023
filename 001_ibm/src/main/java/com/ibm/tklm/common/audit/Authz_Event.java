/*
 * Records an authorization decision under the authorization type, with the resource kept as a
 * ResourceInfo of kind "operation". getDetails adds the deciding policies and, once
 * setAccessDecisionReason has been called, the reason.
 */
package com.ibm.tklm.common.audit;

import java.util.Arrays;

/**
 * An authorization decision: which policies decided about which user and resource.
 */
public class Authz_Event extends AuditEvent {

	private final String[] policies;
	private String accessDecisionReason;

	public Authz_Event(Object source, String action, String[] policies, String user, String resource, boolean outcome) {
		super(Audit.AUTHORIZATION, source, action, new UserInfo(user), new ResourceInfo(resource, "operation"),
				new AuditOutcomeType(outcome));
		this.policies = policies;
	}

	public void setAccessDecisionReason(String accessDecisionReason) {
		this.accessDecisionReason = accessDecisionReason;
	}

	@Override
	protected String getDetails() {
		String details = policies == null ? null : "policies=" + Arrays.toString(policies);
		// The reason follows the policy list after one space, for example "policies=[a, b]
		// reason=x".
		return accessDecisionReason == null ? details : details + " reason=" + accessDecisionReason;
	}
}
