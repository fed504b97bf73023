// Stand-in for the vendor JDK's DSA public key class of its IBMJCE provider: an X509Key that is also a
// DSAPublicKey; values come from the JDK key it wraps.
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

import com.ibm.security.x509.X509Key;

public final class DSAPublicKeyImpl extends X509Key implements DSAPublicKey {

	private static final long serialVersionUID = 1L;

	private final DSAPublicKey key;

	public DSAPublicKeyImpl(DSAPublicKey key) {
		super(key.getAlgorithm(), key.getEncoded());
		this.key = key;
	}

	public BigInteger getY() {
		return key.getY();
	}

	public DSAParams getParams() {
		return key.getParams();
	}
}
