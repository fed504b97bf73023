/*
 * Models the KMIP Object Group attribute as a multi-valued attribute whose entries are each one
 * group name string. ObjectGroupValue wraps that string alone and bases equality, hashing and
 * toString on it, so null names compare equal and print as "null".
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Object Group" attribute (multi-valued, one instance per index).
 */
public class ObjectGroup extends MultiValuedAttribute {

	private static final long serialVersionUID = 1L;

	public ObjectGroup() {
		// The attribute name comes from the OBJECT_GROUP catalogue entry.
		super(Attribute.Types.OBJECT_GROUP.getName());
	}

	public ObjectGroup(ObjectGroupValue value) {
		this();
		setValue(value);
	}

	@Override
	public ObjectGroupValue getValueAt(int index) {
		// Narrows the return type; the cast throws ClassCastException for another value class at
		// that index.
		return (ObjectGroupValue) super.getValueAt(index);
	}

	public static class ObjectGroupValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private String group;

		public ObjectGroupValue(String group) {
			this.group = group;
		}

		public String getValue() {
			return this.group;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof ObjectGroupValue)) {
				return false;
			}
			ObjectGroupValue o = (ObjectGroupValue) obj;
			// Null-tolerant comparison, consistent with hashCode on the same field.
			return java.util.Objects.equals(this.group, o.group);
		}

		public int hashCode() {
			return java.util.Objects.hashCode(this.group);
		}

		public String toString() {
			return String.valueOf(this.group);
		}
	}
}
