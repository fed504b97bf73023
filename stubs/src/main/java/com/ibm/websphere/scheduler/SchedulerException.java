// Stand-in for the common base of the host scheduler's checked exceptions (com.ibm.websphere.scheduler).
package com.ibm.websphere.scheduler;

public class SchedulerException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchedulerException(String msg) {
		super(msg);
	}
}
