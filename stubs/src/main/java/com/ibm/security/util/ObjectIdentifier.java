// Stand-in for the vendor JDK's com.ibm.security.util.ObjectIdentifier (an ASN.1 OBJECT IDENTIFIER, compared by value).
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final String dotted;

	public ObjectIdentifier(String dotted) throws IOException {
		if (dotted == null)
			throw new IOException("null object identifier");
		try {
			this.dotted = new ASN1ObjectIdentifier(dotted.trim()).getId();
		} catch (IllegalArgumentException e) {
			throw new IOException("invalid object identifier: " + dotted, e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof ObjectIdentifier) && dotted.equals(((ObjectIdentifier) o).dotted);
	}

	@Override
	public int hashCode() {
		return dotted.hashCode();
	}

	/** The dotted form, e.g. "1.2.840.113549.1.1.11". */
	@Override
	public String toString() {
		return dotted;
	}
}
