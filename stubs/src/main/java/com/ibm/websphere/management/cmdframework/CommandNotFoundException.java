// Stand-in for the host's com.ibm.websphere.management.cmdframework.CommandNotFoundException.
package com.ibm.websphere.management.cmdframework;

public class CommandNotFoundException extends CommandException {

	private static final long serialVersionUID = 1L;

	public CommandNotFoundException(String msg) {
		super(msg);
	}
}
