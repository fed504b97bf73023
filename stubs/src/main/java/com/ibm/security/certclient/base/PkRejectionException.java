// Stand-in for the vendor JDK's com.ibm.security.certclient.base.PkRejectionException: a request refused.
package com.ibm.security.certclient.base;

public class PkRejectionException extends PkException {

	private static final long serialVersionUID = 1L;

	public PkRejectionException(String msg) {
		super(msg);
	}

	public PkRejectionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
