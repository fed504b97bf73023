/*
 * Opens a URL's stream as a privileged action; the caller receives and must close the returned
 * InputStream.
 */
package com.ibm.tklm.keyserver.ekm.keystore;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

final class KeyStoreLoaderClosure3 implements PrivilegedExceptionAction {
	final URL url;

	KeyStoreLoaderClosure3(URL _url) {
		url = _url;
	}

	@Override
	public Object run() throws IOException {
		return url.openStream();
	}
}
