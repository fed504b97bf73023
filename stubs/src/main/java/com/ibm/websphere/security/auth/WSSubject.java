// Stand-in for the host's com.ibm.websphere.security.auth.WSSubject: the caller and run-as
// Subjects of the current thread, kept by com.ibm.ws.security.core.ContextManagerImpl.
package com.ibm.websphere.security.auth;

import javax.security.auth.Subject;

import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerImpl;

public final class WSSubject {

	private WSSubject() {
	}

	public static Subject getCallerSubject() throws WSSecurityException {
		return ContextManagerImpl.getCallerSubject();
	}

	public static Subject getRunAsSubject() throws WSSecurityException {
		return ContextManagerImpl.getRunAsSubject();
	}
}
