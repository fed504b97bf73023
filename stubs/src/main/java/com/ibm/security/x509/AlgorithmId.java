// Stand-in for the vendor JDK's com.ibm.security.x509.AlgorithmId: an algorithm OID (and parameters),
// looked up by name through BouncyCastle's algorithm finders.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import com.ibm.security.util.ObjectIdentifier;

public class AlgorithmId implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public static final ObjectIdentifier md2WithRSAEncryption_oid = oid("1.2.840.113549.1.1.2");
	public static final ObjectIdentifier md5WithRSAEncryption_oid = oid("1.2.840.113549.1.1.4");
	public static final ObjectIdentifier sha1WithRSAEncryption_oid = oid("1.2.840.113549.1.1.5");
	public static final ObjectIdentifier sha1WithRSAEncryption_OIW_oid = oid("1.3.14.3.2.29");
	public static final ObjectIdentifier sha256WithRSAEncryption_oid = oid("1.2.840.113549.1.1.11");
	public static final ObjectIdentifier sha384WithRSAEncryption_oid = oid("1.2.840.113549.1.1.12");
	public static final ObjectIdentifier sha512WithRSAEncryption_oid = oid("1.2.840.113549.1.1.13");
	public static final ObjectIdentifier sha1WithDSA_oid = oid("1.2.840.10040.4.3");
	public static final ObjectIdentifier sha1WithDSA_OIW_oid = oid("1.3.14.3.2.27");
	public static final ObjectIdentifier shaWithDSA_OIW_oid = oid("1.3.14.3.2.13");
	public static final ObjectIdentifier sha1WithECDSA_oid = oid("1.2.840.10045.4.1");
	public static final ObjectIdentifier sha224WithECDSA_oid = oid("1.2.840.10045.4.3.1");
	public static final ObjectIdentifier sha256WithECDSA_oid = oid("1.2.840.10045.4.3.2");
	public static final ObjectIdentifier sha384WithECDSA_oid = oid("1.2.840.10045.4.3.3");
	public static final ObjectIdentifier sha512WithECDSA_oid = oid("1.2.840.10045.4.3.4");
	public static final ObjectIdentifier SHA_oid = oid("1.3.14.3.2.26");
	public static final ObjectIdentifier HmacSHA1_oid = oid("1.2.840.113549.2.7");
	public static final ObjectIdentifier PasswordBasedMac_oid = oid("1.2.840.113533.7.66.13");

	private final ObjectIdentifier algid;
	private final byte[] params;

	static ObjectIdentifier oid(String dotted) {
		try {
			return new ObjectIdentifier(dotted);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public AlgorithmId(ObjectIdentifier oid) {
		this.algid = oid;
		this.params = null;
	}

	/** encodedParams is the DER of the parameters field. */
	public AlgorithmId(ObjectIdentifier oid, byte[] encodedParams) throws IOException {
		this.algid = oid;
		this.params = (encodedParams == null) ? null : encodedParams.clone();
	}

	/** A signature or digest algorithm by its JCA name (e.g. "SHA256withRSA", "SHA-1"). */
	public static AlgorithmId get(String algName) throws NoSuchAlgorithmException {
		if (algName == null)
			throw new NoSuchAlgorithmException("no algorithm name");
		AlgorithmIdentifier found = null;
		try {
			found = new DefaultSignatureAlgorithmIdentifierFinder().find(algName);
		} catch (IllegalArgumentException e) {
			try {
				found = new DefaultDigestAlgorithmIdentifierFinder().find(algName);
			} catch (IllegalArgumentException e2) {
				found = null;
			}
		}
		if (found == null)
			throw new NoSuchAlgorithmException("unknown algorithm " + algName);
		return new AlgorithmId(oid(found.getAlgorithm().getId()));
	}

	/** As {@link #get(String)}; the provider is not consulted for the name. */
	public static AlgorithmId get(String algName, String provider) throws NoSuchAlgorithmException {
		return get(algName);
	}

	public ObjectIdentifier getOID() {
		return algid;
	}

	/** The JCA name, e.g. "SHA256withRSA"; the dotted OID when the name is unknown. */
	public String getName() {
		String n = new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(algid.toString()));
		return n.replace("WITH", "with");
	}

	byte[] getEncodedParams() {
		return params;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof AlgorithmId) && algid.equals(((AlgorithmId) o).algid);
	}

	@Override
	public int hashCode() {
		return algid.hashCode();
	}

	@Override
	public String toString() {
		return algid.toString();
	}
}
