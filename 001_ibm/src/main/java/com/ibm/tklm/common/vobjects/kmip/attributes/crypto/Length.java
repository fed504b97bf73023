/*
 * Holds a cryptographic length as an int inside a single-valued attribute named by
 * CRYPTOGRAPHIC_LENGTH; the outer class stores only a LengthValue and returns it typed, while
 * LengthValue compares and hashes by the number.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Cryptographic Length" attribute (single-valued).
 */
public class Length extends Attribute {

	private static final long serialVersionUID = 1L;

	public Length(LengthValue value) {
		super(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		setValue(value);
	}

	public Length(int length) {
		this(new LengthValue(length));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// Null fails instanceof as well, so both constructors throw IllegalArgumentException for
		// null or a foreign value type before anything is stored.
		if (!(value instanceof LengthValue)) {
			throw new IllegalArgumentException("Invalid Length value.");
		}
		setSingleValue(value);
	}

	@Override
	public LengthValue getValue() {
		return (LengthValue) super.getValue();
	}

	public static class LengthValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private int length;

		public LengthValue(int length) {
			// No range check is made, so zero or negative lengths are kept as given.
			this.length = length;
		}

		public int getValue() {
			return this.length;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof LengthValue)) {
				return false;
			}
			LengthValue o = (LengthValue) obj;
			return this.length == o.length;
		}

		public int hashCode() {
			return java.util.Objects.hashCode(this.length);
		}

		public String toString() {
			return String.valueOf(this.length);
		}
	}
}
