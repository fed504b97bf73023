/*
 * Holds the state of a scheduler task as a plain bean: identity (id, name, type, details), three
 * times and two counters. Each field is set and read on its own; repeatsLeft and status start at
 * -1, the rest at null.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.Date;

/**
 * The status of a scheduler task. The scheduler stores type, name and details as one task name.
 */
public class KLMSchedulerTaskStatus implements Serializable {

	/**
	 * Fixed, so serialized copies keep matching this class after it is recompiled.
	 */
	private static final long serialVersionUID = 55945439124408800L;

	private String taskId;
	private String name;
	private String taskType;
	private String details;
	private Date timeCreated;
	private Date startTime;
	private Date nextFireTime;
	private int repeatsLeft = -1;
	private int status = -1;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Date getTimeCreated() {
		return timeCreated;
	}

	/**
	 * Each Date setter keeps the caller's object, not a copy, so changing that Date later also
	 * changes this status.
	 */
	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getNextFireTime() {
		return nextFireTime;
	}

	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	public int getRepeatsLeft() {
		return repeatsLeft;
	}

	public void setRepeatsLeft(int repeatsLeft) {
		this.repeatsLeft = repeatsLeft;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Dates print through Date.toString in the JVM's default time zone, and unset fields print as
	 * null.
	 */
	public String toString() {
		return "KLMSchedulerTaskStatus [" + "taskId=" + taskId + ", "
				+ "name=" + name + ", "
				+ "taskType=" + taskType + ", "
				+ "details=" + details + ", "
				+ "timeCreated=" + timeCreated + ", "
				+ "startTime=" + startTime + ", "
				+ "nextFireTime=" + nextFireTime + ", "
				+ "repeatsLeft=" + repeatsLeft + ", "
				+ "status=" + status + "]";
	}
}
