// Stand-in for the vendor JDK's com.ibm.security.x509.X500Name: a distinguished name parsed by the JDK's
// X500Principal (accepts S= and ST=), its RDNs read through BouncyCastle. getRDN(i) is in ASN.1 order;
// toString() prints the names in string order as "CN=x, OU=y, ...".
package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class X500Name implements Principal, GeneralNameInterface {

	/** Keywords the JDK's parser lacks. */
	private static final Map<String, String> EXTRA_KEYWORDS = new HashMap<String, String>();
	static {
		EXTRA_KEYWORDS.put("POSTALCODE", "2.5.4.17");
		EXTRA_KEYWORDS.put("E", "1.2.840.113549.1.9.1");
	}

	private final byte[] encoded;
	private final org.bouncycastle.asn1.x500.X500Name bcName;

	public X500Name(String dn) throws IOException {
		if (dn == null)
			dn = ""; // an empty name, as the class this stands in for makes
		try {
			this.encoded = new X500Principal(dn, EXTRA_KEYWORDS).getEncoded();
			this.bcName = org.bouncycastle.asn1.x500.X500Name.getInstance(encoded);
		} catch (IllegalArgumentException e) {
			throw new IOException("invalid distinguished name: " + dn, e);
		}
	}

	/** From the DER encoding of a Name. */
	X500Name(byte[] der) {
		this.encoded = der.clone();
		this.bcName = org.bouncycastle.asn1.x500.X500Name.getInstance(der);
	}

	byte[] getEncodedInternal() {
		return encoded;
	}

	org.bouncycastle.asn1.x500.X500Name toBC() {
		return bcName;
	}

	public org.bouncycastle.asn1.x509.GeneralName toGeneralName() {
		return new org.bouncycastle.asn1.x509.GeneralName(bcName);
	}

	@Override
	public String getName() {
		return toString();
	}

	/** The value of the (first) common name, or null. */
	public String getCommonName() throws IOException {
		org.bouncycastle.asn1.x500.RDN[] cns = bcName.getRDNs(BCStyle.CN);
		if (cns.length == 0)
			return null;
		return IETFUtils.valueToString(cns[cns.length - 1].getFirst().getValue());
	}

	public int size() {
		return bcName.getRDNs().length;
	}

	/** The index-th RDN in ASN.1 order (the last one written in the string is index 0). */
	public RDN getRDN(int index) {
		return new RDN(bcName.getRDNs()[index]);
	}

	public String getRFC2253Name() {
		return asX500Principal().getName(X500Principal.RFC2253);
	}

	public String getRFC2253CanonicalName() {
		return asX500Principal().getName(X500Principal.CANONICAL);
	}

	public String getRFC1779Name() {
		return asX500Principal().getName(X500Principal.RFC1779);
	}

	public X500Principal asX500Principal() {
		return new X500Principal(encoded);
	}

	@Override
	public String toString() {
		org.bouncycastle.asn1.x500.RDN[] rdns = bcName.getRDNs();
		StringBuilder sb = new StringBuilder();
		for (int i = rdns.length - 1; i >= 0; i--) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(new RDN(rdns[i]).toString());
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof X500Name) && Arrays.equals(encoded, ((X500Name) o).encoded);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoded);
	}

	static String keyword(AttributeTypeAndValue atv) {
		String oid = atv.getType().getId();
		switch (oid) {
		case "2.5.4.3": return "CN";
		case "2.5.4.6": return "C";
		case "2.5.4.7": return "L";
		case "2.5.4.8": return "ST";
		case "2.5.4.10": return "O";
		case "2.5.4.11": return "OU";
		case "2.5.4.9": return "STREET";
		case "2.5.4.12": return "T";
		case "2.5.4.17": return "POSTALCODE";
		case "2.5.4.5": return "SERIALNUMBER";
		case "2.5.4.4": return "SURNAME";
		case "2.5.4.42": return "GIVENNAME";
		case "2.5.4.43": return "INITIALS";
		case "2.5.4.44": return "GENERATION";
		case "2.5.4.46": return "DNQUALIFIER";
		case "0.9.2342.19200300.100.1.25": return "DC";
		case "0.9.2342.19200300.100.1.1": return "UID";
		case "1.2.840.113549.1.9.1": return "EMAILADDRESS";
		default: return "OID." + oid;
		}
	}
}
