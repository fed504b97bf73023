package com.ibm.tklm.common.kmip.keys;

import java.security.PrivateKey;

/**
 * Private key material registered in a KMIP PKCS#1 or PKCS#8 key format, kept as the bytes received.
 */
public class PrivateSecretKey implements PrivateKey {

	private static final long serialVersionUID = 1L;

	private final byte[] material;

	/**
	 * The array is kept, not copied. getEncoded returns that same array, so changing it changes
	 * this key.
	 */
	public PrivateSecretKey(byte[] material) {
		this.material = material;
	}

	/**
	 * Unknown: the key material carries no algorithm.
	 */
	public String getAlgorithm() {
		return null;
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		return this.material;
	}
}
