package com.ibm.tklm.common.kmip.keys;

import javax.crypto.SecretKey;

/**
 * Key material registered or digested in the KMIP Raw key format: the bytes as given.
 */
public class RawSecretKey implements SecretKey {

	private static final long serialVersionUID = 1L;

	private final byte[] material;

	/**
	 * The array is kept, not copied. getEncoded returns that same array, so changing it changes
	 * the key.
	 */
	public RawSecretKey(byte[] material) {
		this.material = material;
	}

	/**
	 * Unknown: the key material carries no algorithm.
	 */
	public String getAlgorithm() {
		return null;
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return this.material;
	}
}
