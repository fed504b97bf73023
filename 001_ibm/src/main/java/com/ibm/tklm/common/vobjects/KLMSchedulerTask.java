/*
 * Carries the settings for scheduling a task on top of the inherited status fields, as a plain
 * bean with no logic linking its setters and getters. Numeric settings start at -1 and text
 * settings at null, so a field nobody sets reads as "use the scheduler's default"; autoPurge
 * starts false.
 */
package com.ibm.tklm.common.vobjects;

/**
 * A task to schedule. -1 (numbers) and null (texts) leave the scheduler's default.
 */
public class KLMSchedulerTask extends KLMSchedulerTaskStatus {

	/**
	 * TEST is the only constant, and nothing in this class reads it.
	 */
	public enum TASK_TYPE {
		TEST
	}

	/**
	 * A primitive, so unlike the other settings it has no unset value: false is both the default
	 * and an explicit choice.
	 */
	private boolean autoPurge = false;
	private String authenticationAlias;
	private String calendarSpecifier;
	/**
	 * The -1 fields cannot tell an explicit -1 from a field never set, so passing -1 to a setter
	 * also means the default.
	 */
	private int expectedDuration = -1;
	private int initialState = -1;
	private int numberOfRepeats = -1;
	private int qos = -1;
	private String repeatInterval;
	private String startByInterval;
	private String startTimeInterval;
	private int taskExecutionOptions = -1;

	public boolean getAutoPurge() {
		return autoPurge;
	}

	public void setAutoPurge(boolean autoPurge) {
		this.autoPurge = autoPurge;
	}

	public String getAuthenticationAlias() {
		return authenticationAlias;
	}

	public void setAuthenticationAlias(String authenticationAlias) {
		this.authenticationAlias = authenticationAlias;
	}

	public String getCalendarSpecifier() {
		return calendarSpecifier;
	}

	public void setCalendarSpecifier(String calendarSpecifier) {
		this.calendarSpecifier = calendarSpecifier;
	}

	public int getExpectedDuration() {
		return expectedDuration;
	}

	public void setExpectedDuration(int expectedDuration) {
		this.expectedDuration = expectedDuration;
	}

	public int getInitialState() {
		return initialState;
	}

	public void setInitialState(int initialState) {
		this.initialState = initialState;
	}

	public int getNumberOfRepeats() {
		return numberOfRepeats;
	}

	public void setNumberOfRepeats(int numberOfRepeats) {
		this.numberOfRepeats = numberOfRepeats;
	}

	public int getQOS() {
		return qos;
	}

	public void setQOS(int qos) {
		this.qos = qos;
	}

	public String getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(String repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	public String getStartByInterval() {
		return startByInterval;
	}

	public void setStartByInterval(String startByInterval) {
		this.startByInterval = startByInterval;
	}

	public String getStartTimeInterval() {
		return startTimeInterval;
	}

	public void setStartTimeInterval(String startTimeInterval) {
		this.startTimeInterval = startTimeInterval;
	}

	public int getTaskExecutionOptions() {
		return taskExecutionOptions;
	}

	public void setTaskExecutionOptions(int taskExecutionOptions) {
		this.taskExecutionOptions = taskExecutionOptions;
	}

	/**
	 * Lists only this class's own settings; the inherited id, name, type, times and status are
	 * left out, so a log line for a task built from this shows none of them.
	 */
	public String toString() {
		return "KLMSchedulerTask [" + "autoPurge=" + autoPurge + ", "
				+ "authenticationAlias=" + authenticationAlias + ", "
				+ "calendarSpecifier=" + calendarSpecifier + ", "
				+ "expectedDuration=" + expectedDuration + ", "
				+ "initialState=" + initialState + ", "
				+ "numberOfRepeats=" + numberOfRepeats + ", "
				+ "qos=" + qos + ", "
				+ "repeatInterval=" + repeatInterval + ", "
				+ "startByInterval=" + startByInterval + ", "
				+ "startTimeInterval=" + startTimeInterval + ", "
				+ "taskExecutionOptions=" + taskExecutionOptions + "]";
	}
}
