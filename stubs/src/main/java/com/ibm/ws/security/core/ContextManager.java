// Stand-in for the host's security context manager (what ContextManagerFactory.getInstance()
// returns): the server identity and running actions under a given Subject.
package com.ibm.ws.security.core;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import com.ibm.websphere.security.WSSecurityException;

public interface ContextManager {

	Subject getServerSubject() throws WSSecurityException;

	Object runAsSpecified(Subject subject, PrivilegedExceptionAction action) throws PrivilegedActionException;

	Object runAsSystem(PrivilegedExceptionAction action) throws PrivilegedActionException;
}
