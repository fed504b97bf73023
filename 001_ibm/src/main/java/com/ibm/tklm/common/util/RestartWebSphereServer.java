/*
 * restart gets the admin service, queries MBean names that match the server pattern, takes one and
 * invokes its restart operation with no arguments. Each failure reaches the caller as a
 * KLMException, and the exit trace is written only when the invoke returns normally.
 */
package com.ibm.tklm.common.util;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;

import java.util.Set;

import javax.management.ObjectName;

/**
 * Asks the application server to restart, through its admin service: the operation "restart" of
 * its server MBean (WebSphere:type=Server).
 */
public class RestartWebSphereServer {

	public static final String SERVER_MBEAN_QUERY = "WebSphere:type=Server,*";
	public static final String RESTART_OPERATION = "restart";

	private static final String CLASS_NAME = RestartWebSphereServer.class.getName();

	private RestartWebSphereServer() {
	}

	public static void restart() throws KLMException {
		KMSDebug debug = KMSDebug.getInstance();
		debug.entry(KMSDebug.SERVER, CLASS_NAME, "restart");
		try {
			AdminService adminService = AdminServiceFactory.getAdminService();
			Set names = adminService.queryNames(new ObjectName(SERVER_MBEAN_QUERY), null);
			// If no server MBean matches, nothing can be invoked, so this fails at once.
			if (names == null || names.isEmpty()) {
				throw new KLMException(new IllegalStateException("no server MBean " + SERVER_MBEAN_QUERY));
			}
			// When several names match, this takes the first one the set's iterator returns.
			ObjectName server = (ObjectName) names.iterator().next();
			debug.trace(KMSDebug.SERVER, CLASS_NAME, "restart", "restarting " + server);
			adminService.invoke(server, RESTART_OPERATION, new Object[0], new String[0]);
		} catch (KLMException e) {
			// This is rethrown as it is so that the catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			debug.trace(KMSDebug.SERVER, CLASS_NAME, "restart", e);
			throw new KLMException(e);
		}
		debug.exit(KMSDebug.SERVER, CLASS_NAME, "restart");
	}
}
