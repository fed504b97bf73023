// Stand-in for the vendor JDK's com.ibm.security.x509.CertificateVersion: the certificate version (0 = v1, 2 = v3), as an X509CertInfo attribute.
package com.ibm.security.x509;

public class CertificateVersion {

	private final int version;

	public CertificateVersion(int version) throws java.io.IOException {
		if (version < 0 || version > 2)
			throw new java.io.IOException("invalid certificate version " + version);
		this.version = version;
	}

	int get() {
		return version;
	}
}
