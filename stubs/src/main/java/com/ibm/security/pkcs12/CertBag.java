// Stand-in for the vendor JDK's com.ibm.security.pkcs12.CertBag: an X.509 certificate for a PKCS#12 safe.
package com.ibm.security.pkcs12;

import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;

public class CertBag {

	private final X509CertificateHolder cert;

	public CertBag(X509Certificate cert) throws Exception {
		this.cert = new X509CertificateHolder(cert.getEncoded());
	}

	X509CertificateHolder holder() {
		return cert;
	}
}
