// Stand-in for the host's EJB home of the project's scheduler task handler (JNDI
// "ejb/com/ibm/tklm/server/scheduler/handlers/ScheduledTaskHandlerHome"): create() makes the
// project's ScheduledTaskHandlerBean (found by name) and runs its ejbCreate().
package com.ibm.ws.scheduler;

import java.rmi.RemoteException;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

import com.ibm.websphere.scheduler.TaskHandlerHome;

public class TaskHandlerHomeImpl implements TaskHandlerHome {

	public static final String HANDLER_BEAN = "com.ibm.tklm.server.scheduler.handlers.ScheduledTaskHandlerBean";

	private final ClassLoader loader;

	public TaskHandlerHomeImpl() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		this.loader = cl != null ? cl : TaskHandlerHomeImpl.class.getClassLoader();
	}

	/** A new handler bean, created as the container would (ejbCreate after construction). */
	public Object create() throws RemoteException {
		try {
			Object bean = Class.forName(HANDLER_BEAN, true, loader).getDeclaredConstructor().newInstance();
			bean.getClass().getMethod("ejbCreate").invoke(bean);
			return bean;
		} catch (Exception e) {
			throw new RemoteException("Cannot create " + HANDLER_BEAN, e);
		}
	}

	/**
	 * These four always throw in this stub, unlike a container-made EJB home.
	 */
	public void remove(Handle handle) throws RemoteException {
		throw new RemoteException("remove is not supported");
	}

	public void remove(Object primaryKey) throws RemoteException {
		throw new RemoteException("remove is not supported");
	}

	public EJBMetaData getEJBMetaData() throws RemoteException {
		throw new RemoteException("getEJBMetaData is not supported");
	}

	public HomeHandle getHomeHandle() throws RemoteException {
		throw new RemoteException("getHomeHandle is not supported");
	}
}
