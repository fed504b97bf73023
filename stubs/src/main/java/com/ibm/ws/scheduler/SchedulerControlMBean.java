// Stand-in for the management interface of the host's scheduler (type=WASScheduler): stops and
// starts the daemon that fires tasks.
package com.ibm.ws.scheduler;

public interface SchedulerControlMBean {

	void stopDaemon();

	void startDaemon(Integer delayMillis);
}
