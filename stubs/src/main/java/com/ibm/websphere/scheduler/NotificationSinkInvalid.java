// Stand-in for the host scheduler's exception com.ibm.websphere.scheduler.NotificationSinkInvalid.
package com.ibm.websphere.scheduler;

public class NotificationSinkInvalid extends SchedulerException {

	private static final long serialVersionUID = 1L;

	public NotificationSinkInvalid(String msg) {
		super(msg);
	}
}
