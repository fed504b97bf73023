// Stand-in for the vendor JDK's com.ibm.security.x509.DNSName: a DNS name as a subject alternative name.
package com.ibm.security.x509;

import java.io.IOException;

public class DNSName implements GeneralNameInterface {

	private final String name;

	public DNSName(String name) throws IOException {
		if (name == null || name.trim().length() == 0)
			throw new IOException("DNSName must not be empty");
		this.name = name.trim();
		check();
	}

	public String getName() {
		return name;
	}

	public org.bouncycastle.asn1.x509.GeneralName toGeneralName() {
		return new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.dNSName, name);
	}

	@Override
	public String toString() {
		return name;
	}

	private void check() throws IOException {
		for (String label : name.split("\\.", -1)) {
			if (label.isEmpty() || !label.matches("[A-Za-z0-9*]([A-Za-z0-9-]*[A-Za-z0-9])?"))
				throw new IOException("invalid DNS name: " + name);
		}
	}
}
