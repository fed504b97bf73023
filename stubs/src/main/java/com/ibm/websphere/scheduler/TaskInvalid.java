// Stand-in for the host scheduler's exception com.ibm.websphere.scheduler.TaskInvalid.
package com.ibm.websphere.scheduler;

public class TaskInvalid extends SchedulerException {

	private static final long serialVersionUID = 1L;

	public TaskInvalid(String msg) {
		super(msg);
	}
}
