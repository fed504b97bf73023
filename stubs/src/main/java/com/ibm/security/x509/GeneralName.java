// Stand-in for the vendor JDK's com.ibm.security.x509.GeneralName: wraps one name (X500Name, DNSName, ...).
package com.ibm.security.x509;

public class GeneralName {

	private final Object name;

	public GeneralName(Object name) {
		if (!(name instanceof GeneralNameInterface))
			throw new IllegalArgumentException("not a general name: " + name);
		this.name = name;
	}

	public Object getName() {
		return name;
	}

	org.bouncycastle.asn1.x509.GeneralName toGeneralName() {
		return ((GeneralNameInterface) name).toGeneralName();
	}

	@Override
	public String toString() {
		return String.valueOf(name);
	}
}
