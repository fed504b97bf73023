// Stand-in for the host scheduler's com.ibm.websphere.scheduler.BeanTaskInfo: a task that calls the
// bean of a task-handler home.
package com.ibm.websphere.scheduler;

import java.rmi.RemoteException;

public interface BeanTaskInfo extends TaskInfo {

	void setTaskHandler(TaskHandlerHome home) throws RemoteException;
}
