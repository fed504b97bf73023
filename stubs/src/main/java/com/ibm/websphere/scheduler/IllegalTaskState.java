// Stand-in for the host scheduler's exception com.ibm.websphere.scheduler.IllegalTaskState.
package com.ibm.websphere.scheduler;

public class IllegalTaskState extends SchedulerException {

	private static final long serialVersionUID = 1L;

	public IllegalTaskState(String msg) {
		super(msg);
	}
}
