// Stand-in for the vendor JDK's com.ibm.security.x509.X509Key: a public key held as its X.509
// SubjectPublicKeyInfo. The IBMJCE stand-in provider's key pair generators return subclasses of it that
// also implement RSAPublicKey / ECPublicKey / DSAPublicKey.
package com.ibm.security.x509;

import java.security.PublicKey;
import java.util.Arrays;

public class X509Key implements PublicKey {

	private static final long serialVersionUID = 1L;

	private final String algorithm;
	private final byte[] encoded;

	protected X509Key(String algorithm, byte[] encoded) {
		this.algorithm = algorithm;
		this.encoded = encoded.clone();
	}

	/** Wraps any public key by its X.509 encoding. */
	public X509Key(PublicKey key) {
		this(key.getAlgorithm(), key.getEncoded());
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof PublicKey) && Arrays.equals(encoded, ((PublicKey) o).getEncoded());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoded);
	}

	@Override
	public String toString() {
		return algorithm + " X.509 public key, " + encoded.length + " bytes";
	}
}
