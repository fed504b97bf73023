/*
 * Holds the state of one export or import as a plain bean: identity and file, codes for operation
 * and status, a summary text, two progress counters and start and end times. Setters store values
 * as given, with no checks between fields.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Row of KMT_EXPORT_KEYGROUP_SUMMARY: the state of one key group export or import.
 */
public class KMTExportKeyGroup implements Serializable {

	private static final long serialVersionUID = 80397917963369503L;

	private String exportUUID;
	private String fileName;
	private String description;
	private String deviceType;
	/**
	 * Operation and status start at -1 while the two counters start at 0, so an unset code and an
	 * unset count read differently.
	 */
	private int operation = -1;
	private int status = -1;
	private String summary;
	private int targetExpected;
	/**
	 * Nothing here keeps targetCompleted at or below targetExpected; on a fresh row both are 0, so
	 * a ratio completed/expected would divide by zero.
	 */
	private int targetCompleted;
	/**
	 * The setters keep the caller's Timestamp object, so a later change to it shows here.
	 */
	private Timestamp startTime;
	private Timestamp endTime;

	public String getExportUUID() {
		return exportUUID;
	}

	public void setExportUUID(String exportUUID) {
		this.exportUUID = exportUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getTargetExpected() {
		return targetExpected;
	}

	public void setTargetExpected(int targetExpected) {
		this.targetExpected = targetExpected;
	}

	public int getTargetCompleted() {
		return targetCompleted;
	}

	public void setTargetCompleted(int targetCompleted) {
		this.targetCompleted = targetCompleted;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	/**
	 * Timestamps print through Timestamp.toString with their fractional seconds, and the summary
	 * prints whole however long it is.
	 */
	public String toString() {
		return "KMTExportKeyGroup [" + "exportUUID=" + exportUUID + ", "
				+ "fileName=" + fileName + ", "
				+ "description=" + description + ", "
				+ "deviceType=" + deviceType + ", "
				+ "operation=" + operation + ", "
				+ "status=" + status + ", "
				+ "summary=" + summary + ", "
				+ "targetExpected=" + targetExpected + ", "
				+ "targetCompleted=" + targetCompleted + ", "
				+ "startTime=" + startTime + ", "
				+ "endTime=" + endTime + "]";
	}
}
