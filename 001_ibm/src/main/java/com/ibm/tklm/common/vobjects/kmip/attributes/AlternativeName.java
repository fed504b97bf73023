/*
 * Models the KMIP Alternative Name attribute as a multi-valued attribute whose entries pair a type
 * with a name string. The type is an enum whose ordinal doubles as the protocol number: the int
 * constructor maps numbers to constants and getValue maps them back. Values compare and hash on
 * both type and name, so two entries with the same pair count as equal.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Alternative Name" attribute (multi-valued, one instance per index).
 */
public class AlternativeName extends MultiValuedAttribute {

	private static final long serialVersionUID = 1L;

	public AlternativeName() {
		// Takes the attribute name from the ALTERNATIVE_NAME catalogue entry, so the name matches
		// what the rest of the attribute catalogue uses.
		super(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	public AlternativeName(AlternativeNameValue value) {
		this();
		setValue(value);
	}

	@Override
	public AlternativeNameValue getValueAt(int index) {
		// Only narrows the return type; the cast throws ClassCastException if some other value
		// type was stored at that index.
		return (AlternativeNameValue) super.getValueAt(index);
	}

	/**
	 * KMIP 1.2 alternative name types; the ordinal is the protocol value.
	 */
	public enum AlternativeNameType {
		/**
		 * Order matters here: each constant's position is its protocol value, e.g. EMAIL_ADDRESS
		 * is 4, so inserting or reordering constants changes the numbers sent and read.
		 */
		UNUSED, TEXT, URI, OBJECT_SERIAL_NUMBER, EMAIL_ADDRESS, DNS_NAME, X500_DISTINGUISHED_NAME, IP_ADDRESS
	}

	public static class AlternativeNameValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private AlternativeNameType type;
		private String name;

		public AlternativeNameValue(AlternativeNameType type, String name) {
			this.type = type;
			this.name = name;
		}

		/**
		 * @param type the KMIP alternative name type (the ordinal of AlternativeNameType)
		 */
		public AlternativeNameValue(int type, String name) {
			// Numbers outside the enum fall back to UNUSED instead of throwing: 3 gives
			// OBJECT_SERIAL_NUMBER, while -1 or 8 give UNUSED.
			this((type >= 0 && type < AlternativeNameType.values().length) ? AlternativeNameType.values()[type]
					: AlternativeNameType.UNUSED, name);
		}

		public AlternativeNameType getType() {
			return this.type;
		}

		/**
		 * The KMIP alternative name type value.
		 */
		public Integer getValue() {
			// Null only when the enum constructor was handed a null type; the int constructor
			// always picks a constant.
			return this.type == null ? null : Integer.valueOf(this.type.ordinal());
		}

		public String getName() {
			return this.name;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof AlternativeNameValue)) {
				return false;
			}
			AlternativeNameValue o = (AlternativeNameValue) obj;
			// Enum constants are singletons, so == suffices for the type; Objects.equals lets two
			// null names match.
			return this.type == o.type && java.util.Objects.equals(this.name, o.name);
		}

		public int hashCode() {
			return java.util.Objects.hash(this.type, this.name);
		}

		public String toString() {
			return "type=" + this.type + ";name=" + this.name;
		}
	}
}
