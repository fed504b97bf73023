// Stand-in for the host's admin service and MBean factory
// (com.ibm.websphere.management.AdminService, MBeanFactory): the platform MBeanServer. The
// project's MBeans are registered as WebSphere:type=<type>,name=<id>; the host's own MBeans that
// restore and server management drive are registered here too: the two data sources
// (type=DataSource, pause/resume) and the scheduler (type=WASScheduler, stopDaemon/startDaemon).
package com.ibm.ws.management;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.MBeanFactory;
import com.ibm.websphere.management.RuntimeCollaborator;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.ws.scheduler.SchedulerControl;

public final class PlatformAdminService implements AdminService, MBeanFactory {

	public static final String DOMAIN = "WebSphere";
	public static final String[] DATA_SOURCES = { "SKLM DataSource", "SKLM scheduler XA Datasource" };
	public static final String SCHEDULER_JNDI_NAME = "sched/sklmScheduler";

	private static final PlatformAdminService INSTANCE = new PlatformAdminService();

	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	private PlatformAdminService() {
		try {
			for (String ds : DATA_SOURCES) {
				register(new StandardMBean(DataSourceControl.get(ds), DataSourceControlMBean.class),
						new ObjectName(DOMAIN + ":type=DataSource,name=" + ds));
			}
			register(new StandardMBean(new SchedulerControl(), com.ibm.ws.scheduler.SchedulerControlMBean.class),
					new ObjectName(DOMAIN + ":type=WASScheduler,name=sklmScheduler,scheduler=" + SCHEDULER_JNDI_NAME));
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
	}

	public static PlatformAdminService getInstance() {
		return INSTANCE;
	}

	private void register(Object mbean, ObjectName name) throws JMException {
		if (server.isRegistered(name)) {
			server.unregisterMBean(name);
		}
		server.registerMBean(mbean, name);
	}

	public Set queryNames(ObjectName name, QueryExp query) {
		return server.queryNames(name, query);
	}

	public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
			throws InstanceNotFoundException, MBeanException, ReflectionException {
		return server.invoke(name, operation, params == null ? new Object[0] : params,
				signature == null ? new String[0] : signature);
	}

	/** Registers the collaborator as a standard MBean of its interface named type. */
	public ObjectName activateMBean(String type, RuntimeCollaborator collaborator, String id, String descriptor)
			throws AdminException {
		// The descriptor argument is ignored here. Instead of reading an MBean descriptor as the
		// real MBeanFactory does, this stub builds the management interface from the first
		// interface found on the collaborator's class chain whose simple name equals the type.
		try {
			Class iface = null;
			for (Class c = collaborator.getClass(); c != null && iface == null; c = c.getSuperclass()) {
				for (Class i : c.getInterfaces()) {
					if (i.getSimpleName().equals(type)) {
						iface = i;
					}
				}
			}
			if (iface == null) {
				throw new AdminException("MBean type " + type + " is not implemented by " + collaborator.getClass().getName());
			}
			ObjectName name = new ObjectName(DOMAIN + ":type=" + type + ",name=" + id);
			register(new StandardMBean(collaborator, iface), name);
			return name;
		} catch (JMException e) {
			throw new AdminException("Activation of MBean " + id + " failed: " + e, e);
		}
	}

	public void deactivateMBean(ObjectName name) throws InstanceNotFoundException, AdminException {
		try {
			server.unregisterMBean(name);
		} catch (InstanceNotFoundException e) {
			throw e;
		} catch (JMException e) {
			throw new AdminException("Deactivation of MBean " + name + " failed: " + e, e);
		}
	}

	public ObjectName findMBean(String id) throws InstanceNotFoundException {
		try {
			Set<ObjectName> names = server.queryNames(new ObjectName(DOMAIN + ":name=" + id + ",*"), null);
			if (names.isEmpty()) {
				throw new InstanceNotFoundException(id);
			}
			return names.iterator().next();
		} catch (javax.management.MalformedObjectNameException e) {
			throw new InstanceNotFoundException(id);
		}
	}
}
