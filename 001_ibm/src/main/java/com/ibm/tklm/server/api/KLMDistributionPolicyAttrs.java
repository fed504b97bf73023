/*
 * Abstract holder for a distribution policy's settings: an identifier, a collection of
 * distribution URLs, and start and completion times as longs, each behind a plain getter and
 * setter with no validation.
 */
package com.ibm.tklm.server.api;

import java.util.Collection;

public abstract class KLMDistributionPolicyAttrs implements KLMPolicyAttrs {
	private String policyIdentifier;
	/**
	 * A raw Collection, so its element type is not enforced; the setter keeps the caller's
	 * reference, so the caller's later changes show through.
	 */
	private Collection distributionURLs;
	private long startTime;
	private long completeTime;
	public long getCompleteTime() {
		return completeTime;
	}
	public void setCompleteTime(long completeTime) {
		this.completeTime = completeTime;
	}
	public Collection getDistributionURLs() {
		return distributionURLs;
	}
	public void setDistributionURLs(Collection distributionURLs) {
		this.distributionURLs = distributionURLs;
	}
	public String getPolicyIdentifier() {
		return policyIdentifier;
	}
	public void setPolicyIdentifier(String policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	


}
