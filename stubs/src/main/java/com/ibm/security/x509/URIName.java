// Stand-in for the vendor JDK's com.ibm.security.x509.URIName: a URI as a subject alternative name.
package com.ibm.security.x509;

import java.io.IOException;

public class URIName implements GeneralNameInterface {

	private final String name;

	public URIName(String name) throws IOException {
		if (name == null || name.trim().length() == 0)
			throw new IOException("URIName must not be empty");
		this.name = name.trim();
		check();
	}

	public String getName() {
		return name;
	}

	public org.bouncycastle.asn1.x509.GeneralName toGeneralName() {
		return new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier, name);
	}

	@Override
	public String toString() {
		return name;
	}

	private void check() throws IOException {
		try {
			if (new java.net.URI(name).getScheme() == null)
				throw new IOException("URI name must have a scheme: " + name);
		} catch (java.net.URISyntaxException e) {
			throw new IOException("invalid URI name: " + name, e);
		}
	}
}
