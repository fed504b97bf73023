// Stand-in for the host's com.ibm.websphere.management.configservice.ConfigServiceHelper: config
// object names carry their type in the key _Websphere_Config_Data_Type.
package com.ibm.websphere.management.configservice;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import com.ibm.ws.management.AuthorizationTableConfigService;

public final class ConfigServiceHelper {

	private ConfigServiceHelper() {
	}

	/** A pattern for the config objects of a type (and id, when given). */
	public static ObjectName createObjectName(String configId, String type) {
		try {
			return new ObjectName(AuthorizationTableConfigService.DOMAIN + ":" + AuthorizationTableConfigService.TYPE_KEY
					+ "=" + type + (configId == null ? "" : "," + AuthorizationTableConfigService.ID_KEY + "="
							+ ObjectName.quote(configId)) + ",*");
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String getConfigDataType(ObjectName name) {
		return name.getKeyProperty(AuthorizationTableConfigService.TYPE_KEY);
	}
}
