package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;

import java.io.Serializable;

/**
 * A KMIP custom attribute: its name is the custom name ("x-..." from clients, "y-..." from the
 * server), each instance a text value.
 */
public abstract class Custom extends MultiValuedAttribute {

	private static final long serialVersionUID = 1L;

	protected Custom(String name) {
		super(name);
	}

	@Override
	public CustomValue getValueAt(int index) {
		return (CustomValue) super.getValueAt(index);
	}

	/**
	 * How the text of a custom value is to be read: as plain text, or as the base64 of a TTLV
	 * item. The ordinal is what the data store keeps.
	 */
	public enum Type {
		JAVA_STRING, TTLV_TO_HEX_STRING
	}

	public static class CustomValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private Type type;
		private String value;

		public CustomValue(String value) {
			this(Type.JAVA_STRING, value);
		}

		public CustomValue(Type type, String value) {
			this.type = type;
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		public String getValueAsString() {
			return this.value;
		}

		/**
		 * The ordinal of the value's Type.
		 */
		public Integer getValueType() {
			return Integer.valueOf(this.type.ordinal());
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof CustomValue)) {
				return false;
			}
			CustomValue o = (CustomValue) obj;
			return this.type == o.type && java.util.Objects.equals(this.value, o.value);
		}

		public int hashCode() {
			return java.util.Objects.hash(this.type, this.value);
		}

		public String toString() {
			return String.valueOf(this.value);
		}
	}
}
