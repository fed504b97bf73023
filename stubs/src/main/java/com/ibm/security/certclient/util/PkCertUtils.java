// Stand-in for the vendor JDK's com.ibm.security.certclient.util.PkCertUtils.
package com.ibm.security.certclient.util;

import java.security.cert.X509Certificate;

public final class PkCertUtils {

	private PkCertUtils() {
	}

	/** Checks that the certificate is currently valid and, when isCA, that it is a CA certificate. */
	public static void screenCert(X509Certificate cert, boolean isCA) throws Exception {
		cert.checkValidity();
		if (isCA && cert.getBasicConstraints() < 0)
			throw new java.security.cert.CertificateException("not a CA certificate: " + cert.getSubjectX500Principal());
	}
}
