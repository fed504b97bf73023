/*
 * Checks peer certificate chains with the JDK's default trust manager, built over the key store
 * given to the constructor or over a store filled from the server trust store's certificates. The
 * delegate is built on the first check, or whenever setupTrustedCerts is called to re-read trusted
 * certificates. Client and server checks both pass through getDelegate, which refuses every chain
 * while nothing is trusted.
 */
package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates of the server trust store: a peer chain must lead to one of them
 * (PKIX checks by the JDK).
 */
public class TKLMTrustManager implements X509TrustManager {

	private static final String CLASS_NAME = TKLMTrustManager.class.getName();

	protected final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Null means the certificates are read afresh from the server trust store on each
	 * setupTrustedCerts call.
	 */
	private KeyStore trustStore;

	private X509TrustManager delegate;

	private Properties sslConfig;

	/**
	 * Over the server trust store file.
	 */
	public TKLMTrustManager() {
		this(null);
	}

	/**
	 * @param trustStore the trusted certificates, or null for the server trust store file
	 */
	public TKLMTrustManager(KeyStore trustStore) {
		this.trustStore = trustStore;
	}

	public void setSSLConfig(Properties props) {
		this.sslConfig = props;
	}

	/**
	 * (Re)reads the trusted certificates.
	 */
	public synchronized void setupTrustedCerts() throws KLMException {
		String methodName = "setupTrustedCerts()";
		try {
			KeyStore ks = this.trustStore;
			if (ks == null) {
				ks = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with a null stream and password gives an empty in-memory store; each
				// certificate is added with its map key as alias.
				ks.load(null, null);
				Map<String, X509Certificate> certs = new com.ibm.tklm.server.api.TrustStore().getCertificates();
				if (certs != null) {
					for (Map.Entry<String, X509Certificate> e : certs.entrySet()) {
						ks.setCertificateEntry(e.getKey(), e.getValue());
					}
				}
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			// Only the last X509TrustManager the factory returns is kept.
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					this.delegate = (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			// On failure the earlier delegate, if any, stays in use, since it is only replaced
			// after the factory is ready.
			debug.trace("keystore", CLASS_NAME, methodName, e);
			throw new KLMException(e);
		} catch (java.io.IOException e) {
			debug.trace("keystore", CLASS_NAME, methodName, e);
			throw new KLMException(e);
		}
	}

	private synchronized X509TrustManager getDelegate() throws CertificateException {
		if (this.delegate == null) {
			try {
				setupTrustedCerts();
			} catch (KLMException e) {
				throw new CertificateException(e);
			}
		}
		// With no trusted certificates every peer is untrusted (the JDK validator would fail with
		// an unchecked error instead).
		if (this.delegate.getAcceptedIssuers().length == 0) {
			throw new CertificateException("No trusted certificates");
		}
		return this.delegate;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A null or empty authType becomes "RSA" because the JDK trust manager rejects an empty
		// one.
		getDelegate().checkClientTrusted(chain, authType == null || authType.length() == 0 ? "RSA" : authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		getDelegate().checkServerTrusted(chain, authType == null || authType.length() == 0 ? "RSA" : authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		try {
			// Never throws: a failed build or an empty trust store gives an empty issuer list.
			return getDelegate().getAcceptedIssuers();
		} catch (CertificateException e) {
			debug.trace("keystore", CLASS_NAME, "getAcceptedIssuers()", e);
			return new X509Certificate[0];
		}
	}
}
