package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Name" attribute (multi-valued, one instance per index).
 */
public class Name extends MultiValuedAttribute {

	private static final long serialVersionUID = 1L;

	public Name() {
		super(Attribute.Types.NAME.getName());
	}

	public Name(NameValue value) {
		this();
		setValue(value);
	}


	@Override
	public NameValue getValueAt(int index) {
		return (NameValue) super.getValueAt(index);
	}

	/**
	 * KMIP name types; the ordinal is the protocol value.
	 */
	public enum NameType {
		UNUSED, TEXT, URI
	}

	public static class NameValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private NameType type;
		private String name;

		public NameValue(NameType type, String name) {
			this.type = type;
			this.name = name;
		}

		/**
		 * @param type the KMIP name type (the ordinal of NameType); 0, which callers pass for a plain name, is TEXT
		 */
		public NameValue(int type, String name) {
			this(type == 0 ? NameType.TEXT : (type > 0 && type < NameType.values().length) ? NameType.values()[type] : NameType.UNUSED, name);
		}

		public NameType getType() {
			return this.type;
		}

		/**
		 * The KMIP name type value.
		 */
		public Integer getValue() {
			return this.type == null ? null : Integer.valueOf(this.type.ordinal());
		}

		public String getName() {
			return this.name;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof NameValue)) {
				return false;
			}
			NameValue o = (NameValue) obj;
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
