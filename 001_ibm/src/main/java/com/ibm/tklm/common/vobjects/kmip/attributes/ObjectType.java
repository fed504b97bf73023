/*
 * Models the single-valued KMIP Object Type attribute. ObjectTypeValue holds an ObjectTypes
 * constant built from the constant, its name or its protocol number; the attribute exposes it as
 * the enum, as its name, or through toString as that name. setValue admits only ObjectTypeValue
 * and stores it through setSingleValue.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Object Type" attribute (single-valued).
 */
public class ObjectType extends Attribute {

	private static final long serialVersionUID = 1L;

	public ObjectType(ObjectTypeValue value) {
		super(Attribute.Types.OBJECT_TYPE.getName());
		setValue(value);
	}

	public ObjectTypes getObjectType() {
		ObjectTypeValue v = getValue();
		// Null when nothing is stored or when the stored value holds a null type.
		return v == null ? null : v.getType();
	}

	public String getTypeAsString() {
		ObjectTypes t = getObjectType();
		// A null type yields null, so toString can return null too.
		return t == null ? null : t.name();
	}

	/**
	 * The type's name ("SYMMETRIC_KEY" ...): the console matches and shows object types by it.
	 */
	@Override
	public String toString() {
		return getTypeAsString();
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		if (!(value instanceof ObjectTypeValue)) {
			throw new IllegalArgumentException("Invalid ObjectType value.");
		}
		setSingleValue(value);
	}

	@Override
	public ObjectTypeValue getValue() {
		return (ObjectTypeValue) super.getValue();
	}

	/**
	 * KMIP object types; the ordinal is the protocol value.
	 */
	public enum ObjectTypes {
		/**
		 * Each constant's position is its protocol value, e.g. SYMMETRIC_KEY is 2; UNUSED holds 0
		 * so real types start at 1.
		 */
		UNUSED, CERTIFICATE, SYMMETRIC_KEY, PUBLIC_KEY, PRIVATE_KEY, SPLIT_KEY, TEMPLATE, SECRET_DATA, OPAQUE_OBJECT, PGP_KEY
	}

	public static class ObjectTypeValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private ObjectTypes type;

		public ObjectTypeValue(ObjectTypes type) {
			this.type = type;
		}

		/**
		 * From an ObjectTypes name.
		 */
		public ObjectTypeValue(String typeName) {
			// Enum valueOf is case-sensitive: "SYMMETRIC_KEY" works, "symmetric_key" throws
			// IllegalArgumentException.
			this.type = ObjectTypes.valueOf(typeName);
		}

		/**
		 * From the KMIP protocol value (the ordinal of ObjectTypes).
		 */
		public ObjectTypeValue(int kmipValue) {
			// Out-of-range numbers throw rather than fall back; 0 (UNUSED) is rejected as well, so
			// with ten constants only 1 through 9 pass.
			if (kmipValue < 1 || kmipValue >= ObjectTypes.values().length) {
				throw new IllegalArgumentException("Invalid object type: " + kmipValue);
			}
			this.type = ObjectTypes.values()[kmipValue];
		}

		public ObjectTypes getType() {
			return this.type;
		}

		public int getKmipValue() {
			// Throws NullPointerException if the value was built with a null constant.
			return this.type.ordinal();
		}

		public boolean equals(Object o) {
			return o instanceof ObjectTypeValue && this.type == ((ObjectTypeValue) o).type;
		}

		public int hashCode() {
			return java.util.Objects.hashCode(this.type);
		}

		public String toString() {
			return String.valueOf(this.type);
		}
	}
}
