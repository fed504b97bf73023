// Stand-in for the host scheduler's exception com.ibm.websphere.scheduler.NotificationException.
package com.ibm.websphere.scheduler;

public class NotificationException extends SchedulerException {

	private static final long serialVersionUID = 1L;

	public NotificationException(String msg) {
		super(msg);
	}
}
