/*
 * Runs File.exists as a PrivilegedAction, boxing the result into a Boolean because run returns
 * Object.
 */
package com.ibm.tklm.migration.ekm21;

import java.io.File;
import java.security.PrivilegedAction;

final class KeyStoreMigrateClosure3 implements PrivilegedAction {
	private final File f;

	KeyStoreMigrateClosure3(File f) {
		this.f = f;
	}

	public Object run() {
		return Boolean.valueOf(this.f.exists());
	}
}
