// Stand-in for the vendor JDK's com.ibm.security.pkcs10.CertificationRequestInfo: subject, public key and
// attributes of a PKCS#10 request.
package com.ibm.security.pkcs10;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.x509.X500Name;

public class CertificationRequestInfo {

	private final X500Name subject;
	private final PublicKey key;
	private final PKCSAttributes attrs;

	/** attrs may be null; the provider is not needed to hold the fields. */
	public CertificationRequestInfo(X500Name subject, PublicKey key, PKCSAttributes attrs, String provider) throws IOException {
		if (subject == null || key == null)
			throw new IOException("subject and public key are required");
		this.subject = subject;
		this.key = key;
		this.attrs = attrs;
	}

	public PKCSAttributes getAttributes() {
		return attrs;
	}

	public X500Name getSubjectName() {
		return subject;
	}

	public PublicKey getSubjectPublicKeyInfo() throws InvalidKeyException {
		return key;
	}
}
