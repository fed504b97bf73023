// Stand-in for the host's com.ibm.websphere.management.AdminServiceFactory: both the admin service
// and the MBean factory are com.ibm.ws.management.PlatformAdminService.
package com.ibm.websphere.management;

import com.ibm.ws.management.PlatformAdminService;

public final class AdminServiceFactory {

	private AdminServiceFactory() {
	}

	public static AdminService getAdminService() {
		return PlatformAdminService.getInstance();
	}

	public static MBeanFactory getMBeanFactory() {
		return PlatformAdminService.getInstance();
	}
}
