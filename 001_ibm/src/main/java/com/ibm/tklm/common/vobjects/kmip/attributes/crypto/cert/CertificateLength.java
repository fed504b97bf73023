/*
 * Holds a certificate length as an int in a single-valued attribute keyed by CERTIFICATE_LENGTH;
 * the outer class accepts only a CertificateLengthValue and returns it typed, while the value
 * class compares, hashes and prints by the number.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Certificate Length" attribute (single-valued).
 */
public class CertificateLength extends Attribute {

	private static final long serialVersionUID = 1L;

	public CertificateLength(CertificateLengthValue value) {
		super(Attribute.Types.CERTIFICATE_LENGTH.getName());
		setValue(value);
	}

	public CertificateLength(int length) {
		this(new CertificateLengthValue(length));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// instanceof is false for null, so a null value throws IllegalArgumentException just as a
		// wrong type does.
		if (!(value instanceof CertificateLengthValue)) {
			throw new IllegalArgumentException("Invalid CertificateLength value.");
		}
		setSingleValue(value);
	}

	@Override
	public CertificateLengthValue getValue() {
		return (CertificateLengthValue) super.getValue();
	}

	public static class CertificateLengthValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private int length;

		public CertificateLengthValue(int length) {
			// No range check applies, so zero or negative lengths are stored as given.
			this.length = length;
		}

		public int getValue() {
			return this.length;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof CertificateLengthValue)) {
				return false;
			}
			CertificateLengthValue o = (CertificateLengthValue) obj;
			return this.length == o.length;
		}

		public int hashCode() {
			// Objects.hashCode boxes the int, so the hash equals the length itself.
			return java.util.Objects.hashCode(this.length);
		}

		public String toString() {
			return String.valueOf(this.length);
		}
	}
}
