// Stand-in for the host's com.ibm.websphere.management.cmdframework.CommandException.
package com.ibm.websphere.management.cmdframework;

public class CommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandException(String msg) {
		super(msg);
	}

	public CommandException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
