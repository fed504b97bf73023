package com.ibm.tklm.common.kmip.keys;

import java.security.PublicKey;

/**
 * Public key material registered in a KMIP PKCS#1 or X.509 key format, kept as the bytes received.
 */
public class PublicSecretKey implements PublicKey {

	private static final long serialVersionUID = 1L;

	private final byte[] material;

	/**
	 * The array is kept, not copied. getEncoded returns that same array, so changing it changes
	 * this key.
	 */
	public PublicSecretKey(byte[] material) {
		this.material = material;
	}

	/**
	 * Unknown: the key material carries no algorithm.
	 */
	public String getAlgorithm() {
		return null;
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		return this.material;
	}
}
