/*
 * A plain holder for an audit policy's identifier, its set of enabled events and its audit file
 * name, with no checks on any value.
 */
package com.ibm.tklm.server.api;

import java.util.BitSet;

public class KLMAuditPolicyAttrs implements KLMPolicyAttrs
{
	private String policyIdentifier;
	/**
	 * Stored and returned by reference, so setting or clearing bits on the BitSet later changes
	 * this object's enabled events.
	 */
	private BitSet enabledAuditEvents;
	private String auditFile;
	
	
	public String getAuditFile() {
		return auditFile;
	}
	public void setAuditFile(String auditFile) {
		this.auditFile = auditFile;
	}
	public BitSet getEnabledAuditEvents() {
		return enabledAuditEvents;
	}
	public void setEnabledAuditEvents(BitSet enabledAuditEvents) {
		this.enabledAuditEvents = enabledAuditEvents;
	}
	public String getPolicyIdentifier() {
		return policyIdentifier;
	}
	public void setPolicyIdentifier(String policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}

}
