package com.ibm.tklm.common.audit;

/**
 * The outcome of an audited action: success or failure.
 */
public class AuditOutcomeType {

	private final boolean result;

	public AuditOutcomeType(boolean result) {
		this.result = result;
	}

	public boolean getResult() {
		return result;
	}

	@Override
	public String toString() {
		// These strings match Audit's outcome tokens, which isOn compares against.
		return result ? Audit.SUCCESS : Audit.FAILURE;
	}
}
