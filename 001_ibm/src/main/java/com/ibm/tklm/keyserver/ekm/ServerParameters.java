package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.keyserver.ekm.keystore.KeyStoreLoader;

import java.security.KeyStore;

/**
 * Server parameters of the tape-drive key server: its configuration and the key stores it works
 * on, loaded, reloaded and stored through the key store loader.
 */
public class ServerParameters {

	private static final String CLASS_NAME = ServerParameters.class.getName();
	/** Configuration item naming the server's key store */
	public static final String CONFIG_KEYSTORE_NAME = "config.keystore.name";

	private static ServerParameters instance = null;
	private final KMSDebug debug = KMSDebug.getDebug();

	private ServerParameters() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ServerParameters getInstance() throws KLMException {
		if (instance == null) {
			instance = new ServerParameters();
		}
		return instance;
	}

	/**
	 * The server configuration.
	 */
	public Config getConfig() throws KLMException {
		return TKLMUtil.getConfig();
	}

	/**
	 * Re-reads the server configuration.
	 */
	public void reloadConfig() throws KLMException {
		debug.entry("admin", CLASS_NAME, "reloadConfig");
		getConfig().reload();
		debug.exit("admin", CLASS_NAME, "reloadConfig");
	}

	/**
	 * The password of the server's key store (config.keystore.name), or null when it has none.
	 */
	public char[] getKeyStorePassword() throws KLMException {
		// With no key store named in the configuration, this returns null without looking one up.
		String name = (String) getConfig().get(CONFIG_KEYSTORE_NAME);
		KLMKeyStore ks = name == null ? null : getKLMKeyStore(name);
		return ks == null ? null : ks.getKeyStorePwd();
	}

	/**
	 * The record of the key store.
	 */
	public KLMKeyStore getKLMKeyStore(String keystoreId) throws KLMException {
		return com.ibm.tklm.keyserver.ekm.km.KeyMgrImpl.getInstance().getKLMKeyStore(keystoreId);
	}

	/**
	 * The key store, loaded with its recorded password when it is not in memory yet; null when
	 * there is no such key store.
	 */
	public KeyStore getKeyStore(String keystoreId) throws KLMException {
		debug.entry("admin", CLASS_NAME, "getKeyStore", keystoreId);
		KeyStore keyStore = null;
		try {
			KeyStoreLoader loader = loader();
			// The in-memory key store is used first. Only on a miss is it loaded from storage with
			// its recorded password.
			keyStore = loader.getKeyStoreObj(keystoreId);
			if (keyStore == null) {
				KLMKeyStore ks = getKLMKeyStore(keystoreId);
				// An unknown key store is not an error here; the method returns null.
				if (ks != null) {
					keyStore = loader.loadKeyStore(keystoreId, ks.getKeyStorePwd(), false);
				}
			}
		} catch (KLMException e) {
			// KLMException passes through unchanged. Any other exception is wrapped, so callers
			// only ever see KLMException.
			debug.trace("admin", CLASS_NAME, "getKeyStore", e);
			throw e;
		} catch (Exception e) {
			debug.trace("admin", CLASS_NAME, "getKeyStore", e);
			throw new KLMException(e);
		}
		debug.exit("admin", CLASS_NAME, "getKeyStore");
		return keyStore;
	}

	/**
	 * Reloads the key store from its location.
	 */
	public void reloadKeyStore(String keystoreId, char[] password) throws KLMException {
		loader().reloadKeyStore(keystoreId, password);
	}

	/**
	 * Writes the key store in memory to its location.
	 */
	public void storeKeyStore(String keystoreId, char[] password) throws KLMException {
		loader().storeKeyStore(keystoreId, password);
	}

	private KeyStoreLoader loader() throws KLMException {
		// The loader is fetched with the current configuration at every call, not held in a field.
		return KeyStoreLoader.getInstance(getConfig(), TKLMUtil.getDebug());
	}
}
