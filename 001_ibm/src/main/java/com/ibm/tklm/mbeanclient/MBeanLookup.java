package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Finds a server MBean in the platform MBeanServer by its type (MBeansServlet registers each one
 * with type=<interface name>) and gives a proxy of its management interface. A call through the
 * proxy runs on the caller's thread, so the MBean sees the caller's security context; an
 * exception the MBean throws reaches the caller unwrapped.
 */
final class MBeanLookup {

	private MBeanLookup() {
	}

	static <T> T getProxy(Class<T> mbeanInterface) throws KLMException {
		// Only the simple name is matched. Interfaces with the same simple name in different
		// packages would find the same MBeans.
		String type = mbeanInterface.getSimpleName();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			// The pattern allows any domain and any other key properties, so only type has to
			// match.
			Set<ObjectName> names = server.queryNames(new ObjectName("*:type=" + type + ",*"), null);
			if (names.isEmpty()) {
				throw new KLMException(new InstanceNotFoundException(type));
			}
			// If several MBeans match, the set's iteration order picks one.
			return JMX.newMBeanProxy(server, names.iterator().next(), mbeanInterface);
		} catch (MalformedObjectNameException e) {
			throw new KLMException(e);
		}
	}
}
