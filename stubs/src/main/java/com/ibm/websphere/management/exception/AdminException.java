// Stand-in for the host's com.ibm.websphere.management.exception.AdminException.
package com.ibm.websphere.management.exception;

public class AdminException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdminException(String msg) {
		super(msg);
	}

	public AdminException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
