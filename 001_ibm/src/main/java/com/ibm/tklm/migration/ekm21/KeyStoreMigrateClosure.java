/*
 * Wraps File.getCanonicalPath in a PrivilegedExceptionAction; an IOException from resolving the
 * path is what run throws.
 */
package com.ibm.tklm.migration.ekm21;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

final class KeyStoreMigrateClosure implements PrivilegedExceptionAction {
	private final File f;

	KeyStoreMigrateClosure(File f) {
		this.f = f;
	}

	public Object run() throws IOException {
		return f.getCanonicalPath();
	}
}
