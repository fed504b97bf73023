// Stand-in for the host scheduler's exception com.ibm.websphere.scheduler.UserCalendarPeriodInvalid.
package com.ibm.websphere.scheduler;

public class UserCalendarPeriodInvalid extends SchedulerException {

	private static final long serialVersionUID = 1L;

	public UserCalendarPeriodInvalid(String msg) {
		super(msg);
	}
}
