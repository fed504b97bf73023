package com.ibm.tklm.common.keystore;

import java.security.KeyStore;
import java.util.HashMap;

/**
 * Holds one ShadowKeyStore per key store file.
 */
public class ShadowKeyStoreFactory {

	/**
	 * Keyed by file location: a second request for the same location gets the first shadow, and
	 * its batch size, timer, key store and password are ignored.
	 */
	private static final HashMap<String, ShadowKeyStore> shadows = new HashMap<String, ShadowKeyStore>();

	private static ShadowKeyStore current = null;

	private ShadowKeyStoreFactory() {
	}

	/**
	 * The shadow last handed out, or null when there is none yet.
	 */
	public static synchronized ShadowKeyStore getInstance() {
		return current;
	}

	/**
	 * The shadow of the key store file at location, made on first use.
	 */
	public static synchronized ShadowKeyStore getInstance(int batchSize, long updateTimer, String location, KeyStore keyStore,
			char[] password) {
		ShadowKeyStore sks = shadows.get(location);
		if (sks == null) {
			sks = new ShadowKeyStore(batchSize, updateTimer, location, keyStore, password);
			shadows.put(location, sks);
		}
		// Every request moves current to the shadow it returns, so getInstance() answers the
		// location asked for last.
		current = sks;
		return sks;
	}
}
