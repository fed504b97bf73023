/*
 * Pairs a private KLMKey with its public KLMKey; both start null and are set independently.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * A private key and its public key.
 */
public class KLMKeyPair implements Serializable {

	private static final long serialVersionUID = 133139781426254830L;

	private KLMKey privateKLMKey;
	private KLMKey publicKLMKey;

	public KLMKey getPrivateKLMKey() {
		return privateKLMKey;
	}

	public void setPrivateKLMKey(KLMKey privateKLMKey) {
		this.privateKLMKey = privateKLMKey;
	}

	public KLMKey getPublicKLMKey() {
		return publicKLMKey;
	}

	public void setPublicKLMKey(KLMKey publicKLMKey) {
		this.publicKLMKey = publicKLMKey;
	}

	public String toString() {
		// Embeds each key's own toString, or prints "null" for a side that was never set.
		return "KLMKeyPair [" + "privateKLMKey=" + privateKLMKey + ", "
				+ "publicKLMKey=" + publicKLMKey + "]";
	}
}
