// Stand-in for the vendor JDK's com.ibm.security.x509.RFC822Name: an e-mail address as a subject alternative name.
package com.ibm.security.x509;

import java.io.IOException;

public class RFC822Name implements GeneralNameInterface {

	private final String name;

	public RFC822Name(String name) throws IOException {
		if (name == null || name.trim().length() == 0)
			throw new IOException("RFC822Name must not be empty");
		this.name = name.trim();
		check();
	}

	public String getName() {
		return name;
	}

	public org.bouncycastle.asn1.x509.GeneralName toGeneralName() {
		return new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.rfc822Name, name);
	}

	@Override
	public String toString() {
		return name;
	}

	private void check() throws IOException {
		if (name.indexOf(' ') >= 0)
			throw new IOException("invalid RFC822 name: " + name);
	}
}
