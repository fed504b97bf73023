// Stand-in for the vendor JDK's com.ibm.security.pkcs12.ShroudedKeyBag: an encrypted private key for a PKCS#12 safe.
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

public class ShroudedKeyBag {

	private final EncryptedPrivateKeyInfo epki;

	public ShroudedKeyBag(EncryptedPrivateKeyInfo epki) {
		this.epki = epki;
	}

	EncryptedPrivateKeyInfo key() {
		return epki;
	}
}
