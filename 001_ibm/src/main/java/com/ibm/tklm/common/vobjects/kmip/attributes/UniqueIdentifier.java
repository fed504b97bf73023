/*
 * Models the single-valued KMIP Unique Identifier attribute, which holds one identifier string.
 * Both constructors end in setValue, which accepts only a UniqueIdentifierValue and stores it
 * through setSingleValue; getValue narrows the stored value back to that type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Unique Identifier" attribute (single-valued).
 */
public class UniqueIdentifier extends Attribute {

	private static final long serialVersionUID = 1L;

	public UniqueIdentifier(UniqueIdentifierValue value) {
		super(Attribute.Types.UNIQUE_IDENTIFIER.getName());
		setValue(value);
	}

	public UniqueIdentifier(String uuid) {
		this(new UniqueIdentifierValue(uuid));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// Null and other value classes throw IllegalArgumentException, so nothing is stored.
		if (!(value instanceof UniqueIdentifierValue)) {
			throw new IllegalArgumentException("Invalid UniqueIdentifier value.");
		}
		setSingleValue(value);
	}

	@Override
	public UniqueIdentifierValue getValue() {
		return (UniqueIdentifierValue) super.getValue();
	}

	public static class UniqueIdentifierValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private String uuid;

		public UniqueIdentifierValue(String uuid) {
			this.uuid = uuid;
		}

		public String getValue() {
			return this.uuid;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof UniqueIdentifierValue)) {
				return false;
			}
			UniqueIdentifierValue o = (UniqueIdentifierValue) obj;
			// Null identifiers compare equal, consistent with hashCode.
			return java.util.Objects.equals(this.uuid, o.uuid);
		}

		public int hashCode() {
			return java.util.Objects.hashCode(this.uuid);
		}

		public String toString() {
			return String.valueOf(this.uuid);
		}
	}
}
