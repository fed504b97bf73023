// Stand-in for the host's security context manager: the thread's caller Subject (set by the web
// filter com.ibm.ws.security.web.WebSecurityFilter) and run-as Subject (set by runAsSpecified), the
// one shared server Subject, and the unauthenticated Subject used when nobody is logged in.
package com.ibm.ws.security.core;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import com.ibm.ws.security.common.auth.WSPrincipalImpl;

public final class ContextManagerImpl implements ContextManager {

	static final ContextManagerImpl INSTANCE = new ContextManagerImpl();

	private static final Subject SERVER_SUBJECT = subjectOf("server");
	private static final Subject UNAUTHENTICATED_SUBJECT = subjectOf("UNAUTHENTICATED");

	private static final ThreadLocal<Subject> CALLER = new ThreadLocal<Subject>();
	private static final ThreadLocal<Subject> RUN_AS = new ThreadLocal<Subject>();

	private ContextManagerImpl() {
	}

	private static Subject subjectOf(String name) {
		Subject s = new Subject();
		s.getPrincipals().add(new WSPrincipalImpl(name));
		s.setReadOnly();
		return s;
	}

	public Subject getServerSubject() {
		return SERVER_SUBJECT;
	}

	public static Subject getUnauthenticatedSubject() {
		return UNAUTHENTICATED_SUBJECT;
	}

	/** The Subject the container authenticated for the current request, or null off a request. */
	public static Subject getCallerSubject() {
		return CALLER.get();
	}

	public static void setCallerSubject(Subject subject) {
		if (subject == null) {
			CALLER.remove();
		} else {
			CALLER.set(subject);
		}
	}

	/** The Subject set by runAsSpecified, else the caller, else the unauthenticated Subject. */
	public static Subject getRunAsSubject() {
		Subject s = RUN_AS.get();
		if (s == null) {
			s = CALLER.get();
		}
		return s != null ? s : UNAUTHENTICATED_SUBJECT;
	}

	public Object runAsSpecified(Subject subject, PrivilegedExceptionAction action) throws PrivilegedActionException {
		Subject old = RUN_AS.get();
		if (subject != null) {
			RUN_AS.set(subject);
		}
		try {
			return action.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new PrivilegedActionException(e);
		} finally {
			if (old == null) {
				RUN_AS.remove();
			} else {
				RUN_AS.set(old);
			}
		}
	}

	public Object runAsSystem(PrivilegedExceptionAction action) throws PrivilegedActionException {
		return runAsSpecified(SERVER_SUBJECT, action);
	}
}
