// Stand-in for the host's com.ibm.websphere.wim.exception.WIMException (member-repository errors).
package com.ibm.websphere.wim.exception;

public class WIMException extends Exception {

	private static final long serialVersionUID = 1L;

	public WIMException(String msg) {
		super(msg);
	}
}
