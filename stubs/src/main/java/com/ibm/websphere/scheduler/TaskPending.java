// Stand-in for the host scheduler's exception com.ibm.websphere.scheduler.TaskPending.
package com.ibm.websphere.scheduler;

public class TaskPending extends SchedulerException {

	private static final long serialVersionUID = 1L;

	public TaskPending(String msg) {
		super(msg);
	}
}
