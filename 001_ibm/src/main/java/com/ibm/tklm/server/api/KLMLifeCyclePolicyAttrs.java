/*
 * Holds a life-cycle policy's settings: an identifier and four min/max pairs of long durations,
 * for the pre-active, active, operational and retention phases. Each field has a plain getter and
 * setter, and nothing checks the values or keeps them consistent with one another.
 */
package com.ibm.tklm.server.api;

public class KLMLifeCyclePolicyAttrs implements KLMPolicyAttrs {
	/**
	 * Stays null until setPolicyIdentifier is called.
	 */
	private String policyIdentifier;
	/**
	 * Each min and max is set on its own, so a max below its min, or a negative value, is stored
	 * as given. Fields never set read as 0.
	 */
	private long minPreActiveLifeTime;
	private long maxPreActiveLifeTime;
	private long minActiveLifeTime;
	private long maxActiveLifeTime;
	private long minOpLifeTime;
	private long maxOpLifeTime;
	private long minRetentionTime;
    private long maxRetentionTime;
	public long getMaxActiveLifeTime() {
		return maxActiveLifeTime;
	}
	public void setMaxActiveLifeTime(long maxActiveLifeTime) {
		this.maxActiveLifeTime = maxActiveLifeTime;
	}
	public long getMaxOpLifeTime() {
		return maxOpLifeTime;
	}
	public void setMaxOpLifeTime(long maxOpLifeTime) {
		this.maxOpLifeTime = maxOpLifeTime;
	}
	public long getMaxPreActiveLifeTime() {
		return maxPreActiveLifeTime;
	}
	public void setMaxPreActiveLifeTime(long maxPreActiveLifeTime) {
		this.maxPreActiveLifeTime = maxPreActiveLifeTime;
	}
	public long getMaxRetentionTime() {
		return maxRetentionTime;
	}
	public void setMaxRetentionTime(long maxRetentionTime) {
		this.maxRetentionTime = maxRetentionTime;
	}
	public long getMinActiveLifeTime() {
		return minActiveLifeTime;
	}
	public void setMinActiveLifeTime(long minActiveLifeTime) {
		this.minActiveLifeTime = minActiveLifeTime;
	}
	public long getMinOpLifeTime() {
		return minOpLifeTime;
	}
	public void setMinOpLifeTime(long minOpLifeTime) {
		this.minOpLifeTime = minOpLifeTime;
	}
	public long getMinPreActiveLifeTime() {
		return minPreActiveLifeTime;
	}
	public void setMinPreActiveLifeTime(long minPreActiveLifeTime) {
		this.minPreActiveLifeTime = minPreActiveLifeTime;
	}
	public long getMinRetentionTime() {
		return minRetentionTime;
	}
	public void setMinRetentionTime(long minRetentionTime) {
		this.minRetentionTime = minRetentionTime;
	}
	public String getPolicyIdentifier() {
		return policyIdentifier;
	}
	public void setPolicyIdentifier(String policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}
	


}
