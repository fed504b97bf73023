// Stand-in for the vendor JDK's com.ibm.security.pkcs8.PrivateKeyInfo: a PKCS#8 private key.
package com.ibm.security.pkcs8;

import java.io.IOException;

public class PrivateKeyInfo {

	private final org.bouncycastle.asn1.pkcs.PrivateKeyInfo info;

	public PrivateKeyInfo(byte[] pkcs8Der) throws IOException {
		try {
			info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(pkcs8Der);
		} catch (RuntimeException e) {
			throw new IOException("bad PKCS#8 private key", e);
		}
		if (info == null)
			throw new IOException("no PKCS#8 private key");
	}

	org.bouncycastle.asn1.pkcs.PrivateKeyInfo toBC() {
		return info;
	}
}
