package com.ibm.tklm.common.audit;

/**
 * An action on a resource (a file, a backup, a key store, a KMIP object).
 */
public class ResourceMgmt_Event extends AuditEvent {

	public ResourceMgmt_Event(Object source, String action, String resource, String user, boolean outcome) {
		// The resource type is always "resource" here.
		super(Audit.RESOURCE_MANAGEMENT, source, action, new UserInfo(user), new ResourceInfo(resource, "resource"),
				new AuditOutcomeType(outcome));
	}

	public ResourceMgmt_Event(Object source, String action, ResourceInfo resource, UserInfo user,
			AuditOutcomeType outcome) {
		// A null outcome is recorded as success by AuditEvent.
		super(Audit.RESOURCE_MANAGEMENT, source, action, user, resource, outcome);
	}
}
