// Stand-in for the host's com.ibm.ws.security.common.auth.WSPrincipalImpl: the user principal that
// leads every Subject the host hands to the application.
package com.ibm.ws.security.common.auth;

import java.io.Serializable;
import java.security.Principal;

public class WSPrincipalImpl implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String userName;

	public WSPrincipalImpl(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return userName;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WSPrincipalImpl && userName.equals(((WSPrincipalImpl) o).userName);
	}

	@Override
	public int hashCode() {
		return userName.hashCode();
	}

	@Override
	public String toString() {
		return userName;
	}
}
