package com.ibm.tklm.server.scheduler;

import com.ibm.websphere.scheduler.BeanTaskInfo;
import com.ibm.websphere.scheduler.Scheduler;
import com.ibm.websphere.scheduler.TaskHandlerHome;

import java.rmi.Remote;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class SchedulerUtils {

	private static final String SCHEDULER_JNDI_NAME = "sched/sklmScheduler";
	private static final String TASK_HANDLER_EJB_JNDI_NAME = "ejb/com/ibm/tklm/server/scheduler/handlers/ScheduledTaskHandlerHome";
	
	private static TaskHandlerHome _taskHandlerHome = null;
	private static Scheduler _scheduler = null;
	
	
	/**
	 * Opens a fresh InitialContext per call and always closes it, even when the lookup throws.
	 * Narrowing is applied only when narrowTo is a Remote type; otherwise the raw lookup result is
	 * returned.
	 */
	private static Object lookup(Hashtable environment, String jndiName, Class narrowTo)
            throws NamingException
    {
       
        InitialContext initialContext = new InitialContext(environment);
        try {
            Object objRef = initialContext.lookup(jndiName);
            if(narrowTo != null && Remote.class.isAssignableFrom(narrowTo))
                return PortableRemoteObject.narrow(objRef, narrowTo);
            else
                return objRef;
        
        } finally {	
            initialContext.close();
        }

    }

	/**
	 * Looks up the Scheduler
	 * @return the cached scheduler, or a freshly looked up one
	 * @throws NamingException 
	 */
	public static Scheduler lookupScheduler() throws NamingException {
		// A cached scheduler is reused whenever it is non-null; testScheduler never reports it as
		// bad, so it is looked up again only when the cache is empty.
		boolean isSchedulerOk = testScheduler();
		
		// if a cached copy of scheduler is found, use it again
		if (isSchedulerOk)
			return _scheduler;  
		else
			_scheduler = (Scheduler) lookup(null,SCHEDULER_JNDI_NAME,null);
		

		return _scheduler;
	}
	
	/**
	 * Exercises the scheduler held in variable _scheduler.
	 * @return true if _scheduler is set, even when the test call fails.
	 */
	private static boolean testScheduler() {
		
		if (null == _scheduler) {
			return false;
		} else {
			try {
				// Any Throwable from this call is swallowed, so it has no effect on the result.
				_scheduler.createTaskInfo(BeanTaskInfo.class);
				
			} catch (Throwable e) {
                // Do nothing.
			}
		}
		
		return true;
	}

	private static boolean testTaskHandlerHome() {

		if (_taskHandlerHome == null) {
			return false;
		}
		
		return true;
	}

	/**
	 * Returns the cached home if set, otherwise looks it up and caches it. The static caches are
	 * not synchronized, so concurrent first calls may each perform a lookup.
	 */
	public static TaskHandlerHome lookupTaskHandlerHome() throws NamingException {
		boolean isTaskHandlerHomeOk = testTaskHandlerHome();
		
		if (isTaskHandlerHomeOk) 
			return _taskHandlerHome;
		else
			_taskHandlerHome = (TaskHandlerHome) lookup(null,TASK_HANDLER_EJB_JNDI_NAME,TaskHandlerHome.class);
		
		return _taskHandlerHome;
	}
}
