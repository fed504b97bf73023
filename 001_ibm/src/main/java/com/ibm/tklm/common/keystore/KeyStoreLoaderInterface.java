package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.exception.KLMException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Gives the TLS listeners and clients the key and trust managers of a named key store.
 */
public interface KeyStoreLoaderInterface {

	/**
	 * The key managers of the named key store, unlocked with the password; null when the server
	 * certificate is not configured.
	 */
	public KeyManager[] loadKeyManagers(String keyStoreName, char[] password) throws KLMException;

	/**
	 * The trust managers that check peer certificates against the key store named targetKeyStore;
	 * failures come as KLMException.
	 */
	public TrustManager[] loadTrustManagers(String targetKeyStore) throws KLMException;
}
