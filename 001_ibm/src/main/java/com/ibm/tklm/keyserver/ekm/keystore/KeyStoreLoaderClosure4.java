/*
 * Reports as a privileged action whether a file exists, returning a Boolean and throwing no
 * checked exception.
 */
package com.ibm.tklm.keyserver.ekm.keystore;

import java.io.File;
import java.security.PrivilegedAction;

final class KeyStoreLoaderClosure4 implements PrivilegedAction

{

	final File file;

	KeyStoreLoaderClosure4(File _file) {
		file = _file;
	}

	@Override
	public Object run() {
		if (file.exists())
			return new Boolean(true);

		return new Boolean(false);
	}

}
