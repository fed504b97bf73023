// Stand-in for the older tape key manager's (2.1) exception com.ibm.keymanager.KeyManagerException,
// thrown and extended by the 2.1 migration tool.
package com.ibm.keymanager;

public class KeyManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyManagerException() {
		super();
	}

	public KeyManagerException(String msg) {
		super(msg);
	}

	public KeyManagerException(Throwable cause) {
		super(cause);
	}

	public KeyManagerException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
