/*
 * The stub's getPermissions throws unless it runs on the thread that started the test, so a normal
 * return proves the client stayed on the caller's thread. getDeviceTypePermissions always throws,
 * so the proxy must pass that exception type through.
 */
package com.ibm.tklm.mbeanclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.server.mbeans.AuthorizationServiceMBean;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.jupiter.api.Test;

/**
 * The client finds the registered MBean by its type in the platform MBeanServer, calls it on the
 * caller's thread and hands on the MBean's own exception.
 */
public class AuthorizationServiceTest {

	@Test
	public void callsRegisteredMBean() throws Exception {
		// Captured before the anonymous class is built so the stub can compare the thread it is
		// called on.
		final Thread caller = Thread.currentThread();
		AuthorizationServiceMBean impl = new AuthorizationServiceMBean() {
			public Collection getPermissions() throws KLMAuthorizationException {
				if (Thread.currentThread() != caller) {
					throw new KLMAuthorizationException("CTGKM0001E");
				}
				return Collections.singletonList("view");
			}

			public KLMPermission getPermission(String name) throws KLMAuthorizationException {
				return null;
			}

			public Collection getDeviceTypePermissions() throws KLMAuthorizationException {
				throw new KLMAuthorizationException("CTGKM0002E");
			}
		};
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("test:type=AuthorizationServiceMBean,name=AuthorizationServiceMBeanId");
		// StandardMBean with the interface class exposes the anonymous class, which is not itself
		// a compliant MBean.
		server.registerMBean(new StandardMBean(impl, AuthorizationServiceMBean.class), name);
		try {
			assertEquals(Collections.singletonList("view"), AuthorizationService.getInstance().getPermissions());
			AuthorizationServiceMBean proxy = MBeanLookup.getProxy(AuthorizationServiceMBean.class);
			assertThrows(KLMAuthorizationException.class, () -> proxy.getDeviceTypePermissions());
		} finally {
			// The platform server lives for the whole JVM; leaving the name registered would make
			// a later registration under it fail.
			server.unregisterMBean(name);
		}
	}
}
