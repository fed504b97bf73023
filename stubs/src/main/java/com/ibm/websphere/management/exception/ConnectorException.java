// Stand-in for the host's com.ibm.websphere.management.exception.ConnectorException.
package com.ibm.websphere.management.exception;

public class ConnectorException extends AdminException {

	private static final long serialVersionUID = 1L;

	public ConnectorException(String msg) {
		super(msg);
	}
}
