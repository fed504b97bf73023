package com.ibm.tklm.common.keystore;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The trust manager of the KMIP listener. During the handshake it only requires the client
 * certificate to be within its validity: whether the certificate is trusted, known, or to be
 * registered as pending is decided per request by the request processor (with TKLMTrustManager
 * and the device group rules). Server chains are checked against the trust store.
 */
public class TKLMKMIPTrustManager extends TKLMTrustManager {

	public TKLMKMIPTrustManager(KeyStore trustStore) {
		super(trustStore);
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Without a certificate the request processor has nothing to decide on, so the handshake
		// fails here.
		if (chain == null || chain.length == 0) {
			throw new CertificateException("No client certificate");
		}
		// Only the first certificate is checked, and only its dates; issuers are not checked here.
		chain[0].checkValidity();
	}
}
