// Stand-in for the vendor JDK's com.ibm.security.x509.CertificateValidity: notBefore and notAfter.
package com.ibm.security.x509;

import java.util.Date;

public class CertificateValidity {

	private final Date notBefore;
	private final Date notAfter;

	public CertificateValidity(Date notBefore, Date notAfter) {
		this.notBefore = new Date(notBefore.getTime());
		this.notAfter = new Date(notAfter.getTime());
	}

	Date getNotBefore() {
		return notBefore;
	}

	Date getNotAfter() {
		return notAfter;
	}
}
