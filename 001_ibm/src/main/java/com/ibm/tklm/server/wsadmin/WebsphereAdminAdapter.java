/*
 * Pauses and resumes WebSphere data sources and stops and starts scheduler daemons by invoking JMX
 * operations on their MBeans through the WebSphere AdminService. The constructor obtains the admin
 * and config services once. Each public operation then finds the target MBean by building an
 * ObjectName pattern in queryMBean, invokes a named operation on it, and traces the result. Every
 * JMX failure is traced and rethrown wrapped in KLMException.
 */
package com.ibm.tklm.server.wsadmin;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;
import com.ibm.websphere.management.exception.AdminException;

import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class WebsphereAdminAdapter {
	
	/**
	 * Set once by initialize during construction and used for every MBean query and invoke.
	 */
	AdminService adminService=null;	
	ConfigService configService=null;
	
	private KMSDebug debug = KMSDebug.getDebug();
	final public static String CLASS_NAME;
	
	static {
		@SuppressWarnings("unchecked") 
		final Class cls = WebsphereAdminAdapter.class;
		CLASS_NAME = cls.getName();
	}
	
	public WebsphereAdminAdapter() throws KLMException {
		initialize();
	}
	
	/**
	 * Config service setup uses the factory's existing service and creates a local one only when
	 * the factory returns null. An AdminException from that creation is traced and rethrown as
	 * KLMException, so the constructor fails rather than leaving configService null.
	 */
	private void initialize() throws KLMException {
		adminService = AdminServiceFactory.getAdminService();
		 // get the config service
		configService = ConfigServiceFactory.getConfigService();
		if ( configService == null ) {
			// try to create one locally
			Properties prop = new Properties();
            prop.setProperty("location", "local"); // local wsadmin instance

            try {
                configService = ConfigServiceFactory.createConfigService(true, prop);
            }
            catch (AdminException e) {
            	debug.trace("klmstoreapi", CLASS_NAME, "initializeLocal",
    					"Error connecting to WAS Admin interface locally: " + e.getMessage());
            	throw new KLMException(e);
            }		
		}
	}
	
	/**
	 * Invokes the no-argument "pause" operation on the first DataSource MBean whose name key
	 * equals dsName. Null params and signature tell JMX the operation takes no arguments.
	 * InstanceNotFound, MBean and Reflection exceptions are each traced with their kind and
	 * rethrown as KLMException.
	 */
	public void pauseDataSource(String dsName) throws KLMException {
		try {
			ObjectName dsON = findDataSourceObject(dsName);
			String[] signature = null;
			Object[] params = null;
			adminService.invoke(dsON, "pause", params, signature);
			debug.trace("klmstoreapi", CLASS_NAME, "pauseDataSource",
					"Datasource paused");
			
		} catch (InstanceNotFoundException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "pauseDataSource",
					"MBean instance not found : " + e.getMessage());
			throw new KLMException(e);
		} catch (MBeanException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "pauseDataSource",
					"MBean invocation error:" + e.getMessage());
			throw new KLMException(e);
		} catch (ReflectionException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "pauseDataSource",
					"MBean reflection error : " + e.getMessage());
			throw new KLMException(e);
		}
	}

	/**
	 * Mirrors pauseDataSource but invokes "resume" on the same DataSource MBean lookup.
	 */
	public void resumeDataSource(String dsName) throws KLMException {
		try {
			ObjectName dsON = findDataSourceObject(dsName);
			String[] signature = null;
			Object[] params = null;
			adminService.invoke(dsON, "resume", params, signature);
			debug.trace("klmstoreapi", CLASS_NAME, "resumeDataSource",
					"Datasource resumed");
			
		} catch (InstanceNotFoundException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "resumeDataSource",
					"MBean instance not found : " + e.getMessage());
			throw new KLMException(e);
		} catch (MBeanException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "resumeDataSource",
					"MBean invocation error:" + e.getMessage());
			throw new KLMException(e);
		} catch (ReflectionException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "resumeDataSource",
					"MBean reflection error : " + e.getMessage());
			throw new KLMException(e);
		}
	}
	
	
	/**
	 * The scheduler lookup throws KLMException itself when no scheduler MBean matches, so invoke
	 * runs only with a matching MBean.
	 */
	public void stopScheduler(String schJndiName) throws KLMException {
		try {
			ObjectName schON = findSchedulerObject(schJndiName);
			String[] signature = null;
			Object[] params = null;
			adminService.invoke(schON, "stopDaemon", params, signature);			
			debug.trace("klmstoreapi", CLASS_NAME, "stopScheduler",
					"Scheduler Daemon "+schJndiName+" stopped");
			
		} catch (InstanceNotFoundException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "stopScheduler",
					"MBean instance not found : " + e.getMessage());
			throw new KLMException(e);
		} catch (MBeanException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "stopScheduler",
					"MBean invocation error:" + e.getMessage());
			throw new KLMException(e);
		} catch (ReflectionException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "stopScheduler",
					"MBean reflection error : " + e.getMessage());
			throw new KLMException(e);
		}
	}
	
	public void startScheduler(String schJndiName) throws KLMException {
		try {
			ObjectName schON = findSchedulerObject(schJndiName);			
			// The signature lists parameter type names in the same order as params, here a single
			// Integer, so JMX selects the startDaemon operation that takes one Integer.
			String[] signature = { java.lang.Integer.class.getName() };
			Object[] params = { new Integer(1000) };	
			adminService.invoke(schON, "startDaemon", params, signature);			
			debug.trace("klmstoreapi", CLASS_NAME, "startScheduler",
					"Scheduler Daemon "+schJndiName+" started");

		} catch (InstanceNotFoundException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "startScheduler",
					"MBean instance not found : " + e.getMessage());
			throw new KLMException(e);
		} catch (MBeanException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "startScheduler",
					"MBean invocation error:" + e.getMessage());
			throw new KLMException(e);
		} catch (ReflectionException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "startScheduler",
					"MBean reflection error : " + e.getMessage());
			throw new KLMException(e);
		}
	}	

	// ===================================================
	// Helper methods	 
	private ObjectName findDataSourceObject(String dsName) throws KLMException {
		ObjectName handle = null;
		// Several MBeans can match the pattern. Only the first in the set's iteration order is
		// used, and when none match the handle stays null.
		ObjectName[] result = queryMBean("DataSource", dsName);
		if (result != null && result.length > 0)
			handle = result[0];
		return handle;
	}
	
	private ObjectName findSchedulerObject(String schJndiName) throws KLMException {
		ObjectName handle = null;
		// A null name gives the pattern "*:type=WASScheduler,*", which lists every scheduler
		// MBean. The loop below then picks one by its scheduler key property.
		ObjectName[] result = queryMBean("WASScheduler", null);
		if (result != null && result.length > 0) {
			for (ObjectName on: result) {
				String schedulerProp = on.getKeyProperty("scheduler");
				// Case-sensitive exact match of the MBean's scheduler key against the JNDI name;
				// the first match wins.
				if ( schedulerProp.equals(schJndiName) )
					return on;
			}
		}

		// no matching scheduler name
		throw new KLMException(new InstanceNotFoundException("Scheduler MBean not found: " + schJndiName));
	}
	
	/**
	 * Builds an ObjectName pattern from type and name and returns every registered MBean name it
	 * matches. For example, type "DataSource" and name "myDS" give
	 * "*:type=DataSource,name=myDS,*".
	 */
	private ObjectName[] queryMBean(String type, String name) throws KLMException {
		ObjectName ion;
		String s = "*:";
		if (type != null)
			s += "type=" + type;
		if (name != null)
			s += ",name=" + name;
		// The trailing ",*" makes this a property-list pattern, so names carrying extra keys
		// beyond type and name still match. The leading "*:" matches any domain.
		s += ",*";

		debug.trace("klmstoreapi", CLASS_NAME, "queryMBean",
				"queryMBean: " + s);
		
		try {
			ion = new ObjectName(s);
		} catch (MalformedObjectNameException e) {
			debug.trace("klmstoreapi", CLASS_NAME, "queryMBean",
					"Malformed Object Name: type=" + type + ", name=" + name
							+ " : " + e.toString());
			throw new KLMException(e);
		}
		// A null query expression means every name matching the pattern is returned. The raw Set
		// is then copied element by element into a typed array, which is empty when nothing
		// matches.
		Set set = adminService.queryNames(ion, null);
		Object[] o = set.toArray();
		ObjectName[] on = new ObjectName[o.length];

		for (int i = 0; i < o.length; i++) {
			on[i] = (ObjectName) o[i];
		}
		return on;
	}	

}
