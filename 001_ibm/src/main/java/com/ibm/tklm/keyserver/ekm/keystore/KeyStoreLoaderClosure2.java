/*
 * Resolves a file's canonical path as a privileged action, returning the String or propagating the
 * IOException.
 */
package com.ibm.tklm.keyserver.ekm.keystore;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

final class KeyStoreLoaderClosure2 implements PrivilegedExceptionAction {
	final File file;

	KeyStoreLoaderClosure2(File _file) {
		file = _file;
	}

	@Override
	public Object run() throws IOException {
		return file.getCanonicalPath();
	}
}
