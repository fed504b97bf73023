// Stand-in for the vendor JDK's com.ibm.security.certclient.base.PkIoException.
package com.ibm.security.certclient.base;

import java.io.IOException;

public class PkIoException extends IOException {

	private static final long serialVersionUID = 1L;

	public PkIoException(Throwable cause) {
		super(cause);
	}
}
