// Stand-in for the vendor JDK's RSA public key class of its IBMJCE provider: an X509Key that is also an
// RSAPublicKey; values come from the JDK key it wraps.
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import com.ibm.security.x509.X509Key;

public final class RSAPublicKeyImpl extends X509Key implements RSAPublicKey {

	private static final long serialVersionUID = 1L;

	private final RSAPublicKey key;

	public RSAPublicKeyImpl(RSAPublicKey key) {
		super(key.getAlgorithm(), key.getEncoded());
		this.key = key;
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	public AlgorithmParameterSpec getParams() {
		return key.getParams();
	}
}
