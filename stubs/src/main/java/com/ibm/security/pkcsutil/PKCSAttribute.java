// Stand-in for the vendor JDK's com.ibm.security.pkcsutil.PKCSAttribute: one PKCS#9 attribute. Values: byte[]
// (an OCTET STRING, e.g. localKeyId), String (a BMPString, e.g. friendlyName), CertificateExtensions
// (extensionRequest).
package com.ibm.security.pkcsutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x509.Extensions;

import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.CertificateExtensions;

public class PKCSAttribute {

	private final ObjectIdentifier oid;
	private final Object value;
	private final ASN1Encodable asn1Value;

	public PKCSAttribute(ObjectIdentifier oid, Object value) throws IOException {
		if (oid == null || value == null)
			throw new IOException("attribute id and value must not be null");
		this.oid = oid;
		this.value = value;
		if (value instanceof byte[]) {
			asn1Value = new DEROctetString((byte[]) value);
		} else if (value instanceof String) {
			asn1Value = new DERBMPString((String) value);
		} else if (value instanceof CertificateExtensions) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				((CertificateExtensions) value).encode(out, true);
			} catch (CertificateException e) {
				throw new IOException(e);
			}
			asn1Value = Extensions.getInstance(out.toByteArray());
		} else if (value instanceof ASN1Encodable) {
			asn1Value = (ASN1Encodable) value;
		} else {
			throw new IOException("unsupported attribute value " + value.getClass().getName());
		}
	}

	public ObjectIdentifier getAttributeId() {
		return oid;
	}

	public Object getAttributeValue() {
		return value;
	}

	/** Writes the DER of the Attribute: SEQUENCE { type, SET { value } }. */
	public void encode(OutputStream out) throws IOException {
		out.write(new Attribute(new ASN1ObjectIdentifier(oid.toString()), new DERSet(asn1Value)).getEncoded(ASN1Encoding.DER));
	}

	@Override
	public String toString() {
		return oid + ": " + value;
	}
}
