// Stand-in for the vendor JDK's com.ibm.security.x509.SubjectKeyIdentifierExtension.
package com.ibm.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public class SubjectKeyIdentifierExtension extends Extension {

	public static final String KEY_ID = "key_id";

	private final KeyIdentifier id;

	public SubjectKeyIdentifierExtension(byte[] keyId) throws IOException {
		this.id = new KeyIdentifier(keyId);
		setValue("2.5.29.14", false, new SubjectKeyIdentifier(keyId));
	}

	/** "key_id" gives the KeyIdentifier. */
	public Object get(String name) throws IOException {
		if (KEY_ID.equalsIgnoreCase(name))
			return id;
		throw new IOException("attribute name not recognized: " + name);
	}
}
