// Stand-in for the host's admin client connection: remembers the user it was opened for, whose
// commands (changeMyPassword) act on that user.
package com.ibm.ws.management;

import com.ibm.websphere.management.AdminClient;

public class LocalAdminClient implements AdminClient {

	private final String user;

	public LocalAdminClient(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}
}
