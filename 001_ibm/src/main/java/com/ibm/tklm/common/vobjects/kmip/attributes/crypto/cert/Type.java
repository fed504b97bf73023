/*
 * Holds a certificate type as an int in a single-valued attribute keyed by CERTIFICATE_TYPE; the
 * outer class accepts only a TypeValue, and CertificateType names the codes by ordinal.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Certificate Type" attribute (single-valued).
 */
public class Type extends Attribute {

	private static final long serialVersionUID = 1L;

	public Type(TypeValue value) {
		super(Attribute.Types.CERTIFICATE_TYPE.getName());
		setValue(value);
	}

	public Type(int type) {
		this(new TypeValue(type));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// Null fails instanceof, so a null value throws IllegalArgumentException as a wrong type
		// does.
		if (!(value instanceof TypeValue)) {
			throw new IllegalArgumentException("Invalid Type value.");
		}
		setSingleValue(value);
	}

	@Override
	public TypeValue getValue() {
		return (TypeValue) super.getValue();
	}

	/**
	 * KMIP certificate types; the ordinal is the protocol value.
	 */
	public enum CertificateType {
		UNUSED, X509, PGP
	}

	public static class TypeValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private int type;

		public TypeValue(int type) {
			// The int is not checked against CertificateType, so codes outside 0 to 2 are stored
			// as given.
			this.type = type;
		}

		public int getValue() {
			return this.type;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof TypeValue)) {
				return false;
			}
			TypeValue o = (TypeValue) obj;
			// Equality uses the int alone, so two TypeValue objects holding 1 compare equal
			// wherever they come from.
			return this.type == o.type;
		}

		public int hashCode() {
			return java.util.Objects.hashCode(this.type);
		}

		public String toString() {
			return String.valueOf(this.type);
		}
	}
}
