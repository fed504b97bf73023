package com.ibm.tklm.common.kmip.keys;

import javax.crypto.SecretKey;

/**
 * The material of a KMIP Secret Data object (a password or a seed) with its secret data type.
 */
public class SecretDataSecretKey implements SecretKey {

	private static final long serialVersionUID = 1L;

	private final int type;

	private final byte[] material;

	/**
	 * @param type the KMIP secret data type value
	 */
	public SecretDataSecretKey(int type, byte[] material) {
		this.type = type;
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
