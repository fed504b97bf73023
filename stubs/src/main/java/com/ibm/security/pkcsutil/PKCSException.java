// Stand-in for the vendor JDK's com.ibm.security.pkcsutil.PKCSException.
package com.ibm.security.pkcsutil;

public class PKCSException extends Exception {

	private static final long serialVersionUID = 1L;

	public PKCSException(String msg) {
		super(msg);
	}

	public PKCSException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
