// Stand-in for the vendor JDK's com.ibm.security.x509.RDN: one relative distinguished name; toString()
// gives "KEYWORD=value" (upper-case keyword, "+" between multi-valued parts).
package com.ibm.security.x509;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class RDN {

	private final org.bouncycastle.asn1.x500.RDN rdn;

	RDN(org.bouncycastle.asn1.x500.RDN rdn) {
		this.rdn = rdn;
	}

	private X500Principal asName() {
		try {
			return new X500Principal(new org.bouncycastle.asn1.x500.X500Name(new org.bouncycastle.asn1.x500.RDN[] { rdn })
					.getEncoded(ASN1Encoding.DER));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toRFC1779String() {
		return asName().getName(X500Principal.RFC1779);
	}

	public String toRFC2253String() {
		return asName().getName(X500Principal.RFC2253);
	}

	public String toRFC2253String(boolean canonical) {
		return asName().getName(canonical ? X500Principal.CANONICAL : X500Principal.RFC2253);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
			if (sb.length() > 0)
				sb.append(" + ");
			sb.append(X500Name.keyword(atv)).append('=').append(IETFUtils.valueToString(atv.getValue()));
		}
		return sb.toString();
	}
}
