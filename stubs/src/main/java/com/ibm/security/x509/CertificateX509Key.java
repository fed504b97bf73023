// Stand-in for the vendor JDK's com.ibm.security.x509.CertificateX509Key: the subject public key, as an X509CertInfo attribute.
package com.ibm.security.x509;

public class CertificateX509Key {

	private final java.security.PublicKey key;

	public CertificateX509Key(java.security.PublicKey key) {
		this.key = key;
	}

	java.security.PublicKey get() {
		return key;
	}
}
