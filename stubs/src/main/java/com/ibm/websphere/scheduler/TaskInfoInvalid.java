// Stand-in for the host scheduler's exception com.ibm.websphere.scheduler.TaskInfoInvalid.
package com.ibm.websphere.scheduler;

public class TaskInfoInvalid extends SchedulerException {

	private static final long serialVersionUID = 1L;

	public TaskInfoInvalid(String msg) {
		super(msg);
	}
}
