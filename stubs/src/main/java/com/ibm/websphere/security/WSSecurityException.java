// Stand-in for the host's com.ibm.websphere.security.WSSecurityException (security failures of
// the subject and context-manager calls).
package com.ibm.websphere.security;

public class WSSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public WSSecurityException(String msg) {
		super(msg);
	}
}
