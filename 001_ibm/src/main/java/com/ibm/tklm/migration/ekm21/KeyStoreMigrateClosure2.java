/*
 * Opens the URL's stream inside a PrivilegedExceptionAction; the caller receives the InputStream,
 * must close it, and gets any IOException.
 */
package com.ibm.tklm.migration.ekm21;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

final class KeyStoreMigrateClosure2 implements PrivilegedExceptionAction {
	private final URL url;

	KeyStoreMigrateClosure2(URL url) {
		this.url = url;
	}

	public Object run() throws IOException {
		return url.openStream();
	}
}
