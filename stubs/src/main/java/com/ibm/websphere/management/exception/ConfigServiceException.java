// Stand-in for the host's com.ibm.websphere.management.exception.ConfigServiceException.
package com.ibm.websphere.management.exception;

public class ConfigServiceException extends AdminException {

	private static final long serialVersionUID = 1L;

	public ConfigServiceException(String msg) {
		super(msg);
	}
}
