package com.ibm.sklm.server.migrate.v2v.common;

import com.ibm.ws.security.registry.FileRegistry;

/**
 * Checks the application server administrator's credentials before the offline restore changes
 * user roles, against the server's user registry.
 */
public class LoginAuthentication {

	public static boolean authenticateUser(String user, String password, String appServerHome, String profileName,
			String cellName) {
		// The password is left out of this line.
		System.out.println("Authenticating user " + user + " (profile " + profileName + ", cell " + cellName + ")");
		// appServerHome is not used, and profileName and cellName appear only in the log line
		// above. The check rests on the user and password alone.
		return FileRegistry.checkPassword(user, password);
	}
}
