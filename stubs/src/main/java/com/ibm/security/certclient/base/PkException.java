// Stand-in for the vendor JDK's com.ibm.security.certclient.base.PkException.
package com.ibm.security.certclient.base;

public class PkException extends Exception {

	private static final long serialVersionUID = 1L;

	public PkException(String msg) {
		super(msg);
	}

	public PkException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public PkException(Throwable cause) {
		super(cause);
	}
}
