package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl;

import java.security.KeyStore;

/**
 * The key manager the server uses as a KMIP client when it pushes objects to a device: it
 * presents the server certificate (config.keystore.ssl.certalias) of the server key store
 * (config.keystore.name).
 */
public class SKLMKMIPOutboundKeyManager extends TKLMKeyManager {

	public static final String CONFIG_KS_NAME = "config.keystore.name";

	public static final String CONFIG_CERT_ALIAS = "config.keystore.ssl.certalias";

	private SKLMKMIPOutboundKeyManager(KeyStore keyStore, char[] password, String alias) throws KLMException {
		super(keyStore, password, alias);
	}

	public static SKLMKMIPOutboundKeyManager getNewInstance() throws KLMException {
		Config config = Config.getInstance();
		String ksName = (String) config.get(CONFIG_KS_NAME);
		String alias = (String) config.get(CONFIG_CERT_ALIAS);
		// Both settings are needed: without the key store name there is no password, and without
		// the alias there is no key.
		if (ksName == null || alias == null) {
			throw new KLMException(CONFIG_KS_NAME + " or " + CONFIG_CERT_ALIAS + " is not set");
		}
		KLMKeyStore ks = new KeyStoreServiceImpl().getKeyStoreByName(ksName);
		// A key store without a password cannot unlock the server key, so it is treated as not
		// found.
		if (ks == null || ks.getKeyStorePwd() == null) {
			throw new KLMException("Key store " + ksName + " not found");
		}
		// A null key store makes TKLMKeyManager build one from the data store entries under alias.
		return new SKLMKMIPOutboundKeyManager(null, ks.getKeyStorePwd(), alias);
	}
}
