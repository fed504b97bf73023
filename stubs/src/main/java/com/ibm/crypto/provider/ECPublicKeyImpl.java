// Stand-in for the vendor JDK's EC public key class of its IBMJCE provider: an X509Key that is also an
// ECPublicKey; values come from the JDK key it wraps.
package com.ibm.crypto.provider;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import com.ibm.security.x509.X509Key;

public final class ECPublicKeyImpl extends X509Key implements ECPublicKey {

	private static final long serialVersionUID = 1L;

	private final ECPublicKey key;

	public ECPublicKeyImpl(ECPublicKey key) {
		super(key.getAlgorithm(), key.getEncoded());
		this.key = key;
	}

	public ECPoint getW() {
		return key.getW();
	}

	public ECParameterSpec getParams() {
		return key.getParams();
	}
}
