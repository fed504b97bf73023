// Stand-in for the host scheduler's com.ibm.websphere.scheduler.TaskHandlerHome: the home of the
// bean the scheduler calls when a task fires (see com.ibm.ws.scheduler.TaskHandlerHomeImpl).
package com.ibm.websphere.scheduler;

import javax.ejb.EJBHome;

public interface TaskHandlerHome extends EJBHome {
}
