/*
 * A plain holder of backup settings (identifier, destination URI, start time and interval), stored
 * without checks; unset values stay null or 0.
 */
package com.ibm.tklm.server.api;

import java.util.Date;

public class KLMBackupPolicyAttrs implements KLMPolicyAttrs
{
	private String policyIdentifier;
	private String destinationURI;
	/**
	 * Kept by reference, so changing the Date after setStartBackupTime, or through
	 * getStartBackupTime, alters this object's start time.
	 */
	private Date startBackupTime;
	private long backupInterval;
	public long getBackupInterval() {
		return backupInterval;
	}
	public void setBackupInterval(long backupInterval) {
		this.backupInterval = backupInterval;
	}
	public String getDestinationURI() {
		return destinationURI;
	}
	public void setDestinationURI(String destinationURI) {
		this.destinationURI = destinationURI;
	}
	public String getPolicyIdentifier() {
		return policyIdentifier;
	}
	public void setPolicyIdentifier(String policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}
	public Date getStartBackupTime() {
		return startBackupTime;
	}
	public void setStartBackupTime(Date startBackupTime) {
		this.startBackupTime = startBackupTime;
	}

}
