// Stand-in for the vendor JDK's com.ibm.security.x509.CertificateSerialNumber: the serial number, as an X509CertInfo attribute.
package com.ibm.security.x509;

public class CertificateSerialNumber {

	private final java.math.BigInteger serial;

	public CertificateSerialNumber(java.math.BigInteger serial) {
		this.serial = serial;
	}

	java.math.BigInteger get() {
		return serial;
	}
}
