/*
 * Holds a certificate issuer as a single-valued attribute keyed by CERTIFICATE_ISSUER, made of its
 * distinguished name, a serial number and a list of alternative names. The outer class accepts
 * only an IssuerValue. The value turns any collection of alternative names into strings and
 * compares all three parts.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import java.util.ArrayList;
import java.util.Collection;

import java.io.Serializable;

/**
 * The KMIP "X.509 Certificate Issuer" attribute (single-valued).
 */
public class Issuer extends Attribute {

	private static final long serialVersionUID = 1L;

	public Issuer(IssuerValue value) {
		super(Attribute.Types.CERTIFICATE_ISSUER.getName());
		setValue(value);
	}

	public Issuer(String issuer, String serialNumber, Collection<?> alternativeNames) {
		this(new IssuerValue(issuer, serialNumber, alternativeNames));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// Null fails instanceof, so a null value throws IllegalArgumentException like any other
		// wrong type.
		if (!(value instanceof IssuerValue)) {
			throw new IllegalArgumentException("Invalid Issuer value.");
		}
		setSingleValue(value);
	}

	@Override
	public IssuerValue getValue() {
		return (IssuerValue) super.getValue();
	}

	public static class IssuerValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private String issuer;
		private String serialNumber;
		/**
		 * The list starts empty, so it is never null; a null collection in the constructor simply
		 * leaves it empty.
		 */
		private ArrayList<String> issuerANs = new ArrayList<String>();

		public IssuerValue(String issuer, String serialNumber) {
			this.issuer = issuer;
			this.serialNumber = serialNumber;
		}

		public IssuerValue(String issuer, String serialNumber, Collection<?> alternativeNames) {
			this(issuer, serialNumber);
			if (alternativeNames != null) {
				for (Object an : alternativeNames) {
					// Each name is stored through toString, while null entries stay null rather
					// than becoming "null".
					this.issuerANs.add(an == null ? null : an.toString());
				}
			}
		}

		public String getIssuer() {
			return this.issuer;
		}

		public String getSerialNumber() {
			return this.serialNumber;
		}

		public ArrayList<String> getIssuerANs() {
			// The internal list itself is returned, so changes made through it alter this value's
			// equality and hash.
			return this.issuerANs;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof IssuerValue)) {
				return false;
			}
			IssuerValue o = (IssuerValue) obj;
			// List equality is order-sensitive, so the same names in another order make the values
			// unequal.
			return java.util.Objects.equals(this.issuer, o.issuer) && java.util.Objects.equals(this.serialNumber, o.serialNumber)
					&& this.issuerANs.equals(o.issuerANs);
		}

		public int hashCode() {
			return java.util.Objects.hash(this.issuer, this.serialNumber, this.issuerANs);
		}

		public String toString() {
			return "issuer=" + this.issuer + ";serialNumber=" + this.serialNumber + ";alternativeNames=" + this.issuerANs;
		}
	}
}
