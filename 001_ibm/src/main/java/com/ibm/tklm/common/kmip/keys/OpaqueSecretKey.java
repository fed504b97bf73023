package com.ibm.tklm.common.kmip.keys;

import javax.crypto.SecretKey;

/**
 * Key material registered in the KMIP Opaque key format: bytes the server does not interpret.
 */
public class OpaqueSecretKey implements SecretKey {

	private static final long serialVersionUID = 1L;

	private final byte[] material;

	/**
	 * The array is kept, not copied. getEncoded returns that same array, so changing it changes
	 * this key.
	 */
	public OpaqueSecretKey(byte[] material) {
		this.material = material;
	}

	/**
	 * Unknown: the key material carries no algorithm.
	 */
	public String getAlgorithm() {
		return null;
	}

	public String getFormat() {
		return "OPAQUE";
	}

	public byte[] getEncoded() {
		return this.material;
	}
}
