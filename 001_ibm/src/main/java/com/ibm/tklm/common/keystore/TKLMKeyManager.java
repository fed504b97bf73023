/*
 * Serves one fixed server key to TLS handshakes. The constructor uses the given key store, or
 * builds a one-entry store in memory from the certificate and first private key the data store
 * holds under the alias, and passes it to the JDK's default key manager factory. Every chooser
 * method answers with that alias, and key and chain lookups go to the JDK key manager.
 */
package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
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
 * Presents the server certificate: the certificate and private key under the configured alias of
 * the server key store, whose entries the data store holds, protected with the key store password.
 */
public class TKLMKeyManager extends X509ExtendedKeyManager {

	private static final String CLASS_NAME = TKLMKeyManager.class.getName();

	private static final String KS_TYPE = "JCEKS";

	protected final KMSDebug debug = KMSDebug.getDebug();

	private final String alias;

	private final X509KeyManager delegate;

	private Properties sslConfig;

	/**
	 * @param keyStore the key store holding the server key, or null for the server key store
	 * @param password the key store (and key) password
	 * @param alias the alias of the server key
	 */
	public TKLMKeyManager(KeyStore keyStore, char[] password, String alias) throws KLMException {
		String methodName = "TKLMKeyManager(KeyStore, char[], String)";
		this.alias = alias;
		try {
			KeyStore ks = keyStore;
			if (ks == null) {
				DataStoreLocal store = APIUtil.getDataStore();
				KLMCertificate cert = store.getCertificateMaterialByAlias(alias);
				KLMKey[] keys = store.getKeyMaterialByAlias(alias, ObjectType.ObjectTypes.PRIVATE_KEY);
				// A key entry needs both the key and its certificate, so a missing certificate,
				// certificate material or private key ends construction with CTGKM0116E.
				if (cert == null || cert.getCertificateMaterial() == null || keys == null || keys.length == 0) {
					throw new KLMException("CTGKM0116E");
				}
				ks = KeyStore.getInstance(KS_TYPE);
				// Loading from a null stream gives an empty store that then receives the one
				// entry.
				ks.load(null, password);
				// The chain holds only the server certificate, so a handshake sends no
				// intermediate certificates from this store.
				ks.setKeyEntry(alias, keys[0].getKeyMaterial(), password,
						new Certificate[] { cert.getCertificateMaterial() });
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The factory opens key entries with this same password, so it must be the one the
			// entries are protected with.
			kmf.init(ks, password);
			X509KeyManager km = null;
			// When the factory returns more than one X509KeyManager, the last one is kept.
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

	/**
	 * Lookups pass the alias to the JDK key manager; without one they return null.
	 */
	public X509Certificate[] getCertificateChain(String alias) {
		return this.delegate == null ? null : this.delegate.getCertificateChain(alias);
	}

	public PrivateKey getPrivateKey(String alias) {
		return this.delegate == null ? null : this.delegate.getPrivateKey(alias);
	}
}
