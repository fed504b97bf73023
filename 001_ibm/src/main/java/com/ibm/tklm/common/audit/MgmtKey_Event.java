package com.ibm.tklm.common.audit;

/**
 * An action on a key or certificate in a key store.
 */
public class MgmtKey_Event extends AuditEvent {

	public MgmtKey_Event(Object source, String action, String user, boolean outcome, String keyInfo, String keyDB) {
		// keyDB becomes the resource type, so the resource prints as keyDB:keyInfo.
		super(Audit.KEY_MANAGEMENT, source, action, new UserInfo(user), new ResourceInfo(keyInfo, keyDB),
				new AuditOutcomeType(outcome));
	}
}
