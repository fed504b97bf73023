// Stand-in for the host's com.ibm.websphere.security.UserRegistry (bound in JNDI as "UserRegistry");
// served by com.ibm.ws.security.registry.FileRegistry over the users file.
package com.ibm.websphere.security;

import java.util.List;

public interface UserRegistry {

	List getGroupsForUser(String user) throws Exception;
}
