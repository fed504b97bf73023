// Stand-in for the vendor JDK's com.ibm.security.x509.CertificateExtensions: the extensions of a certificate or
// certificate request, DER-encoded through BouncyCastle.
package com.ibm.security.x509;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.Extensions;

import com.ibm.security.util.DerInputStream;

public class CertificateExtensions implements CertAttrSet {

	public static final String NAME = "extensions";
	private static final String PREFIX = "x509.info.extensions.";

	private final Map<String, Extension> map = new LinkedHashMap<String, Extension>();

	public CertificateExtensions() {
	}

	/** Reads an Extensions SEQUENCE from the stream. */
	public CertificateExtensions(DerInputStream in) throws IOException {
		Extensions exts;
		try {
			exts = Extensions.getInstance(in.getDerValue().toByteArray());
		} catch (IllegalArgumentException e) {
			throw new IOException("bad extensions", e);
		}
		for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
			org.bouncycastle.asn1.x509.Extension e = exts.getExtension(oid);
			map.put(oid.getId(), new Extension(AlgorithmId.oid(oid.getId()), e.isCritical(), e.getExtnValue().getOctets()));
		}
	}

	/** Adds or replaces the extension under the name ("x509.info.extensions.KeyUsage" or "KeyUsage"). */
	public void set(String name, Object ext) throws IOException {
		if (!(ext instanceof Extension))
			throw new IOException("unknown extension type " + (ext == null ? null : ext.getClass().getName()));
		map.put(shortName(name), (Extension) ext);
	}

	public Object get(String name) {
		return map.get(shortName(name));
	}

	private static String shortName(String name) {
		return (name != null && name.startsWith(PREFIX)) ? name.substring(PREFIX.length()) : name;
	}

	/**
	 * Writes the Extensions SEQUENCE (inside the [3] tag of a certificate unless isCertReq); writes nothing
	 * when there are no extensions.
	 */
	public void encode(OutputStream out, boolean isCertReq) throws CertificateException, IOException {
		if (map.isEmpty())
			return;
		Extensions exts = toBC();
		byte[] der = isCertReq ? exts.getEncoded(ASN1Encoding.DER)
				: new DERTaggedObject(true, 3, exts).getEncoded(ASN1Encoding.DER);
		out.write(der);
	}

	Extensions toBC() throws IOException {
		org.bouncycastle.asn1.x509.Extension[] a = new org.bouncycastle.asn1.x509.Extension[map.size()];
		int i = 0;
		for (Extension e : map.values())
			a[i++] = e.toBC();
		return new Extensions(a);
	}

	boolean isEmpty() {
		return map.isEmpty();
	}

	public Enumeration getElements() {
		return Collections.enumeration(map.values());
	}

	public String getName() {
		return NAME;
	}
}
