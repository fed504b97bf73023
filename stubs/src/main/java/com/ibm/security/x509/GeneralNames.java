// Stand-in for the vendor JDK's com.ibm.security.x509.GeneralNames: an ordered list of names.
package com.ibm.security.x509;

import java.util.ArrayList;
import java.util.List;

public class GeneralNames {

	private final List<org.bouncycastle.asn1.x509.GeneralName> names = new ArrayList<org.bouncycastle.asn1.x509.GeneralName>();

	public GeneralNames() {
	}

	/** Adds a GeneralName, or a name of one of the kinds it holds (RFC822Name, DNSName, URIName, IPAddressName, X500Name). */
	public void addElement(Object name) {
		if (name instanceof GeneralName)
			names.add(((GeneralName) name).toGeneralName());
		else if (name instanceof GeneralNameInterface)
			names.add(((GeneralNameInterface) name).toGeneralName());
		else
			throw new IllegalArgumentException("not a general name: " + name);
	}

	public int size() {
		return names.size();
	}

	org.bouncycastle.asn1.x509.GeneralNames toBC() {
		return new org.bouncycastle.asn1.x509.GeneralNames(names.toArray(new org.bouncycastle.asn1.x509.GeneralName[0]));
	}
}
