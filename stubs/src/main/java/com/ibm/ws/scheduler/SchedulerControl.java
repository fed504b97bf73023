// Stand-in for the host's scheduler MBean: stopDaemon/startDaemon pause and resume the firing of
// SchedulerImpl's tasks (a restore stops the scheduler while it replaces the data).
package com.ibm.ws.scheduler;

public class SchedulerControl implements SchedulerControlMBean {

	public void stopDaemon() {
		SchedulerImpl.getInstance().stopDaemon();
	}

	public void startDaemon(Integer delayMillis) {
		SchedulerImpl.getInstance().startDaemon(delayMillis == null ? 0 : delayMillis.intValue());
	}
}
