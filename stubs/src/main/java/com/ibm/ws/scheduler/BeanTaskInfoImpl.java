// Stand-in for the host scheduler's task record (com.ibm.websphere.scheduler.BeanTaskInfo): the
// settings given before create(), and the state SchedulerImpl keeps after.
package com.ibm.ws.scheduler;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import com.ibm.websphere.scheduler.BeanTaskInfo;
import com.ibm.websphere.scheduler.TaskHandlerHome;
import com.ibm.websphere.scheduler.TaskStatus;

class BeanTaskInfoImpl implements BeanTaskInfo {

	String taskId;
	String name;
	boolean autoPurge = true;
	String authenticationAlias;
	int expectedDuration;
	int initialState = TaskStatus.SCHEDULED;
	int numberOfRepeats = 1;
	int qos;
	String repeatInterval;
	String startByInterval;
	Date startTime;
	String startTimeInterval;
	int taskExecutionOptions;
	String userCalendarSpecifier;
	TaskHandlerHome handler;

	int status;
	int repeatsLeft;
	Date nextFireTime;
	Date timeCreated;
	ScheduledFuture<?> future;

	public void setTaskHandler(TaskHandlerHome home) {
		this.handler = home;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAutoPurge(boolean autoPurge) {
		this.autoPurge = autoPurge;
	}

	public void setAuthenticationAlias(String alias) {
		this.authenticationAlias = alias;
	}

	public void setExpectedDuration(int seconds) {
		this.expectedDuration = seconds;
	}

	public void setInitialState(int state) {
		this.initialState = state;
	}

	public void setNumberOfRepeats(int repeats) {
		this.numberOfRepeats = repeats;
	}

	public void setQOS(int qos) {
		this.qos = qos;
	}

	public void setRepeatInterval(String interval) {
		this.repeatInterval = interval;
	}

	public void setStartByInterval(String interval) {
		this.startByInterval = interval;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setStartTimeInterval(String interval) {
		this.startTimeInterval = interval;
	}

	public void setTaskExecutionOptions(int options) {
		this.taskExecutionOptions = options;
	}

	/**
	 * The calendar's JNDI name is dropped, so the specifier is later read by SchedulerImpl as a
	 * plain interval. The real scheduler hands the specifier to the named user calendar bean.
	 */
	public void setUserCalendar(String homeJndiName, String specifier) {
		this.userCalendarSpecifier = specifier;
	}

	public synchronized String getTaskId() {
		return taskId;
	}

	public String getName() {
		return name;
	}

	public String getAuthenticationAlias() {
		return authenticationAlias;
	}

	public boolean getAutoPurge() {
		return autoPurge;
	}

	public int getExpectedDuration() {
		return expectedDuration;
	}

	public synchronized Date getNextFireTime() {
		return nextFireTime;
	}

	public int getNumberOfRepeats() {
		return numberOfRepeats;
	}

	public int getQOS() {
		return qos;
	}

	public String getRepeatInterval() {
		return repeatInterval;
	}

	public synchronized int getRepeatsLeft() {
		return repeatsLeft;
	}

	public String getStartByInterval() {
		return startByInterval;
	}

	public Date getStartTime() {
		return startTime;
	}

	public String getStartTimeInterval() {
		return startTimeInterval;
	}

	public synchronized int getStatus() {
		return status;
	}

	public int getTaskExecutionOptions() {
		return taskExecutionOptions;
	}

	public Date getTimeCreated() {
		return timeCreated;
	}

	public String getUserCalendarSpecifier() {
		return userCalendarSpecifier;
	}

	synchronized TaskStatus snapshot() {
		return new Status(taskId, name, status, nextFireTime, repeatsLeft, timeCreated);
	}

	static final class Status implements TaskStatus {

		private static final long serialVersionUID = 1L;

		private final String taskId;
		private final String name;
		private final int status;
		private final Date nextFireTime;
		private final int repeatsLeft;
		private final Date timeCreated;

		Status(String taskId, String name, int status, Date nextFireTime, int repeatsLeft, Date timeCreated) {
			this.taskId = taskId;
			this.name = name;
			this.status = status;
			this.nextFireTime = nextFireTime;
			this.repeatsLeft = repeatsLeft;
			this.timeCreated = timeCreated;
		}

		public String getTaskId() {
			return taskId;
		}

		public String getName() {
			return name;
		}

		public int getStatus() {
			return status;
		}

		public Date getNextFireTime() {
			return nextFireTime;
		}

		public int getRepeatsLeft() {
			return repeatsLeft;
		}

		public Date getTimeCreated() {
			return timeCreated;
		}
	}
}
