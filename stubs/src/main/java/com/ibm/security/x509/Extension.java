// Stand-in for the vendor JDK's com.ibm.security.x509.Extension: one certificate extension (OID, criticality, value DER).
package com.ibm.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import com.ibm.security.util.ObjectIdentifier;

public class Extension {

	protected ObjectIdentifier extensionId;
	protected boolean critical;
	protected byte[] extensionValue;

	public Extension() {
	}

	Extension(ObjectIdentifier id, boolean critical, byte[] value) {
		this.extensionId = id;
		this.critical = critical;
		this.extensionValue = value;
	}

	void setValue(String oid, boolean critical, ASN1Encodable value) throws IOException {
		this.extensionId = AlgorithmId.oid(oid);
		this.critical = critical;
		this.extensionValue = value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
	}

	public ObjectIdentifier getExtensionId() {
		return extensionId;
	}

	public boolean isCritical() {
		return critical;
	}

	/** The DER of the extension's value (the contents of extnValue). */
	public byte[] getExtensionValue() {
		return extensionValue == null ? null : extensionValue.clone();
	}

	org.bouncycastle.asn1.x509.Extension toBC() throws IOException {
		return new org.bouncycastle.asn1.x509.Extension(new ASN1ObjectIdentifier(extensionId.toString()), critical, extensionValue);
	}

	@Override
	public String toString() {
		return "Extension " + extensionId + (critical ? " (critical)" : "");
	}
}
