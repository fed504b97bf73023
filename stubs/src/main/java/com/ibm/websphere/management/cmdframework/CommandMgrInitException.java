// Stand-in for the host's com.ibm.websphere.management.cmdframework.CommandMgrInitException.
package com.ibm.websphere.management.cmdframework;

public class CommandMgrInitException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandMgrInitException(String msg) {
		super(msg);
	}
}
