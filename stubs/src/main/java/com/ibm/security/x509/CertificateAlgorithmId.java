// Stand-in for the vendor JDK's com.ibm.security.x509.CertificateAlgorithmId: the signature algorithm, as an X509CertInfo attribute.
package com.ibm.security.x509;

public class CertificateAlgorithmId {

	private final AlgorithmId algId;

	public CertificateAlgorithmId(AlgorithmId algId) {
		this.algId = algId;
	}

	AlgorithmId get() {
		return algId;
	}
}
