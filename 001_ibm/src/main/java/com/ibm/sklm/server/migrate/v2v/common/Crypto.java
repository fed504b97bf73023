package com.ibm.sklm.server.migrate.v2v.common;

import com.ibm.keymanager.KeyManagerException;

/**
 * The provider choice and hashing of the tape-key migration (ekm21 Crypto), used by the
 * version-to-version handlers.
 */
public class Crypto extends com.ibm.sklm.server.migrate.ekm21.common.Crypto {

	/**
	 * Passes both values through unchanged. The ekm21 superclass makes the provider choice for
	 * aKeyStoreType and aFipsMode.
	 */
	public Crypto(String aKeyStoreType, String aFipsMode) throws KeyManagerException {
		super(aKeyStoreType, aFipsMode);
	}
}
