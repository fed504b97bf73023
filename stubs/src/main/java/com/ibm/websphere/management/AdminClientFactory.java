// Stand-in for the host's com.ibm.websphere.management.AdminClientFactory: "connects" by checking
// the username and password against the users file (com.ibm.ws.security.registry.FileRegistry).
package com.ibm.websphere.management;

import java.util.Properties;

import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.ws.management.LocalAdminClient;
import com.ibm.ws.security.registry.FileRegistry;

public final class AdminClientFactory {

	private AdminClientFactory() {
	}

	public static AdminClient createAdminClient(Properties props) throws ConnectorException {
		String user = props.getProperty("username");
		if (!FileRegistry.checkPassword(user, props.getProperty("password"))) {
			throw new ConnectorException("Cannot connect to the admin service: "
					+ "the user name or password of " + user + " is not valid.");
		}
		return new LocalAdminClient(user);
	}
}
