package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Presents the server certificate: the key entry under the configured alias of the server key
 * store (the file named by config.keystore.file, JCEKS), unlocked with the key store password.
 */
public class TKLMKeyManager extends X509ExtendedKeyManager {

	private static final String CLASS_NAME = TKLMKeyManager.class.getName();

	/**
	 * The server key store file.
	 */
	public static final String CONFIG_KS_FILE = "config.keystore.file";

	private static final String KS_TYPE = "JCEKS";

	protected final KMSDebug debug = KMSDebug.getDebug();

	private final String alias;

	private final X509KeyManager delegate;

	private Properties sslConfig;

	/**
	 * @param keyStore the key store holding the server key, or null for the server key store file
	 * @param password the key store (and key) password
	 * @param alias the alias of the server key
	 */
	public TKLMKeyManager(KeyStore keyStore, char[] password, String alias) throws KLMException {
		String methodName = "TKLMKeyManager(KeyStore, char[], String)";
		this.alias = alias;
		try {
			KeyStore ks = keyStore;
			if (ks == null) {
				String file = (String) Config.getInstance().get(CONFIG_KS_FILE);
				if (file == null) {
					throw new KLMException(CONFIG_KS_FILE + " is not set");
				}
				ks = KeyStore.getInstance(KS_TYPE);
				InputStream in = new FileInputStream(file);
				try {
					ks.load(in, password);
				} finally {
					in.close();
				}
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			X509KeyManager km = null;
			for (KeyManager m : kmf.getKeyManagers()) {
				if (m instanceof X509KeyManager) {
					km = (X509KeyManager) m;
				}
			}
			this.delegate = km;
		} catch (KLMException e) {
			debug.trace("keystore", CLASS_NAME, methodName, e);
			throw e;
		} catch (Exception e) {
			debug.trace("keystore", CLASS_NAME, methodName, e);
			throw new KLMException(e);
		}
	}

	public void setSSLConfig(Properties props) {
		this.sslConfig = props;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return this.alias;
	}

	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return this.alias;
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return this.alias;
	}

	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		return this.alias;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return new String[] { this.alias };
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { this.alias };
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return this.delegate == null ? null : this.delegate.getCertificateChain(alias);
	}

	public PrivateKey getPrivateKey(String alias) {
		return this.delegate == null ? null : this.delegate.getPrivateKey(alias);
	}
}
