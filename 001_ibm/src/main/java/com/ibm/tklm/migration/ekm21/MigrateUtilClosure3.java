/*
 * Wraps File.exists as a PrivilegedAction, boxing the result as a Boolean because run must return
 * Object.
 */
package com.ibm.tklm.migration.ekm21;

import java.io.File;
import java.security.PrivilegedAction;

final class MigrateUtilClosure3 implements PrivilegedAction {
	private final File f;

	MigrateUtilClosure3(File f) {
		this.f = f;
	}

	public Object run() {
		if (this.f.exists()) {
			return new Boolean(true);
		}
		return new Boolean(false);
	}
}
