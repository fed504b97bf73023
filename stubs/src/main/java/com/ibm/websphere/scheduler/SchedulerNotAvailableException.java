// Stand-in for the host scheduler's exception com.ibm.websphere.scheduler.SchedulerNotAvailableException.
package com.ibm.websphere.scheduler;

public class SchedulerNotAvailableException extends SchedulerException {

	private static final long serialVersionUID = 1L;

	public SchedulerNotAvailableException(String msg) {
		super(msg);
	}
}
