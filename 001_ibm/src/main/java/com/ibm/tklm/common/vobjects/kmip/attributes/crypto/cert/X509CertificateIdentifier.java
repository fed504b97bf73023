/*
 * Single-valued KMIP attribute that identifies a certificate by issuer and serial number. Both
 * constructors store an X509CertificateIdentifierValue through setValue, which refuses any other
 * value type, and getValue reads it back with the narrowed type. The nested value class compares,
 * hashes and prints by its two strings.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "X.509 Certificate Identifier" attribute (single-valued).
 */
public class X509CertificateIdentifier extends Attribute {

	private static final long serialVersionUID = 1L;

	public X509CertificateIdentifier(X509CertificateIdentifierValue value) {
		// The type name resolves to X509_CERTIFICATE_IDENTIFIER, and the one-argument base
		// constructor leaves the attribute single-valued and neither modifiable nor deletable.
		super(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName());
		setValue(value);
	}

	public X509CertificateIdentifier(String issuer, String serialNumber) {
		this(new X509CertificateIdentifierValue(issuer, serialNumber));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// instanceof is false for null as well, so a null value is refused here too.
		if (!(value instanceof X509CertificateIdentifierValue)) {
			throw new IllegalArgumentException("Invalid X509CertificateIdentifier value.");
		}
		setSingleValue(value);
	}

	@Override
	public X509CertificateIdentifierValue getValue() {
		return (X509CertificateIdentifierValue) super.getValue();
	}

	public static class X509CertificateIdentifierValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private String issuer;
		private String serialNumber;

		public X509CertificateIdentifierValue(String issuer, String serialNumber) {
			this.issuer = issuer;
			this.serialNumber = serialNumber;
		}

		public String getIssuer() {
			return this.issuer;
		}

		public String getSerialNumber() {
			return this.serialNumber;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof X509CertificateIdentifierValue)) {
				return false;
			}
			X509CertificateIdentifierValue o = (X509CertificateIdentifierValue) obj;
			// Either field may be null, and two nulls count as equal.
			return java.util.Objects.equals(this.issuer, o.issuer) && java.util.Objects.equals(this.serialNumber, o.serialNumber);
		}

		public int hashCode() {
			return java.util.Objects.hash(this.issuer, this.serialNumber);
		}

		public String toString() {
			// With issuer "CN=A" and serial "5" this gives "issuer=CN=A;serialNumber=5".
			return "issuer=" + this.issuer + ";serialNumber=" + this.serialNumber;
		}
	}
}
