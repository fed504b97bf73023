// Stand-in for the host's com.ibm.websphere.management.configservice.ConfigServiceFactory: the
// local config service is com.ibm.ws.management.AuthorizationTableConfigService.
package com.ibm.websphere.management.configservice;

import java.util.Properties;

import com.ibm.websphere.management.exception.AdminException;
import com.ibm.ws.management.AuthorizationTableConfigService;

public final class ConfigServiceFactory {

	private ConfigServiceFactory() {
	}

	public static ConfigService getConfigService() {
		return AuthorizationTableConfigService.getInstance();
	}

	/**
	 * This stub ignores both arguments, unlike the host factory, which uses them.
	 */
	public static ConfigService createConfigService(boolean local, Properties props) throws AdminException {
		return AuthorizationTableConfigService.getInstance();
	}
}
