// Stand-in for the vendor JDK's PKCS#11 provider "IBMPKCS11Impl": registered under that name with no
// services (no hardware token is configured here); requests to it end in the JCA's usual
// NoSuchAlgorithmException / KeyStoreException, which the callers handle.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.Provider;

public final class IBMPKCS11Impl extends Provider {

	private static final long serialVersionUID = 1L;

	public IBMPKCS11Impl() {
		super("IBMPKCS11Impl", "1.8", "PKCS#11 provider (stand-in, no token)");
	}
}
