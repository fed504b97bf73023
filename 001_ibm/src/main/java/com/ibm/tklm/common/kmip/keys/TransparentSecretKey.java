package com.ibm.tklm.common.kmip.keys;

import javax.crypto.SecretKey;

/**
 * Symmetric key material registered in the KMIP Transparent Symmetric Key format (the key bytes).
 */
public class TransparentSecretKey implements SecretKey {

	private static final long serialVersionUID = 1L;

	private final byte[] material;

	/**
	 * The array is kept, not copied. getEncoded returns that same array, so changing it changes
	 * this key.
	 */
	public TransparentSecretKey(byte[] material) {
		this.material = material;
	}

	/**
	 * Unknown: the key material carries no algorithm.
	 */
	public String getAlgorithm() {
		return null;
	}

	public String getFormat() {
		return "TRANSPARENT";
	}

	public byte[] getEncoded() {
		return this.material;
	}
}
