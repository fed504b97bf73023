/*
 * A mutable holder of archival settings. Each setter stores its argument without checks, each
 * getter returns its field directly, and unset fields stay at 0 or null.
 */
package com.ibm.tklm.server.api;

import java.util.Date;

public class KLMArchivalPolicyAttrs implements KLMPolicyAttrs
{
	private String policyIdentifier;
	/**
	 * Stored and returned by reference, so changing the Date after setArchiveStartTime, or through
	 * getArchiveStartTime, changes this object's value.
	 */
	private Date archiveStartTime;
	private int archiveMechanism;
	private int archiveLeve;
	/**
	 * archiveInterval (int) and interval (long) are separate fields, as are archiveLeve and level,
	 * so setting one leaves the other unchanged.
	 */
	private int archiveInterval;
	/**
	 * destinationURL and destinationURI are also kept apart, and neither is parsed or checked.
	 */
	private String destinationURL;
	private String destinationURI;
	private long interval;
	private int level;
	
	
	public int getArchiveInterval() {
		return archiveInterval;
	}
	public void setArchiveInterval(int archiveInterval) {
		this.archiveInterval = archiveInterval;
	}
	public int getArchiveLeve() {
		return archiveLeve;
	}
	public void setArchiveLeve(int archiveLeve) {
		this.archiveLeve = archiveLeve;
	}
	public String getDestinationURL() {
		return destinationURL;
	}
	public void setDestinationURL(String destinationURL) {
		this.destinationURL = destinationURL;
	}
	public int getArchiveMechanism() {
		return archiveMechanism;
	}
	public void setArchiveMechanism(int archiveMechanism) {
		this.archiveMechanism = archiveMechanism;
	}
	public Date getArchiveStartTime() {
		return archiveStartTime;
	}
	public void setArchiveStartTime(Date archiveStartTime) {
		this.archiveStartTime = archiveStartTime;
	}
	public String getDestinationURI() {
		return destinationURI;
	}
	public void setDestinationURI(String destinationURI) {
		this.destinationURI = destinationURI;
	}
	public long getInterval() {
		return interval;
	}
	public void setInterval(long interval) {
		this.interval = interval;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public String getPolicyIdentifier() {
		return policyIdentifier;
	}
	public void setPolicyIdentifier(String policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}
	
}
