package com.ibm.tklm.migration.ekm21;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;

import java.security.Key;
import java.util.Properties;

/**
 * The migration's crypto helper: the provider choice, hashing and key sizes of the ekm21
 * migration helper, with the keystore type taken from the key store when one is given and
 * otherwise from the tape-key configuration being migrated.
 */
public class Crypto extends com.ibm.sklm.server.migrate.ekm21.common.Crypto {

	static final String CONFIG_KEYSTORE_TYPE = "config.keystore.type";
	static final String CONFIG_FIPS = "fips";
	static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";

	public Crypto(KLMKeyStore klmStore, Properties config) throws KeyManagerException {
		// With no config, fips goes to the superclass as null.
		super(keyStoreType(klmStore, config), config == null ? null : config.getProperty(CONFIG_FIPS));
	}

	/**
	 * Precedence: the key store's own type, then config.keystore.type, then JCEKS. A null store or
	 * config only skips its step.
	 */
	private static String keyStoreType(KLMKeyStore klmStore, Properties config) {
		String type = null;
		if (klmStore != null) {
			type = klmStore.getKeyStoreType();
		}
		if (type == null && config != null) {
			type = config.getProperty(CONFIG_KEYSTORE_TYPE);
		}
		return type == null ? DEFAULT_KEYSTORE_TYPE : type;
	}

	/**
	 * SHA-256 over the key's encoding; null when the key has no encoding or the digest fails.
	 */
	public byte[] calculateHashValue(Key key) {
		// Key.getEncoded returns null for keys that do not support encoding. That case stops here,
		// before the digest.
		byte[] encoded = key.getEncoded();
		if (encoded == null) {
			return null;
		}
		return calculateHashValue(encoded, "SHA256");
	}
}
