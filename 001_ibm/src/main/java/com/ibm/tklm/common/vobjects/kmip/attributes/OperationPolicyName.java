/*
 * Models the single-valued KMIP Operation Policy Name attribute, which holds one policy name
 * string. Both constructors end in setValue, which accepts only an OperationPolicyNameValue and
 * passes it to setSingleValue; getValue narrows the stored value back to that type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Operation Policy Name" attribute (single-valued).
 */
public class OperationPolicyName extends Attribute {

	private static final long serialVersionUID = 1L;

	public OperationPolicyName(OperationPolicyNameValue value) {
		super(Attribute.Types.OPERATION_POLICY_NAME.getName());
		setValue(value);
	}

	public OperationPolicyName(String name) {
		this(new OperationPolicyNameValue(name));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// Null and any other value class are rejected with IllegalArgumentException before
		// storing.
		if (!(value instanceof OperationPolicyNameValue)) {
			throw new IllegalArgumentException("Invalid OperationPolicyName value.");
		}
		setSingleValue(value);
	}

	@Override
	public OperationPolicyNameValue getValue() {
		return (OperationPolicyNameValue) super.getValue();
	}

	public static class OperationPolicyNameValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private String name;

		public OperationPolicyNameValue(String name) {
			this.name = name;
		}

		public String getValue() {
			return this.name;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof OperationPolicyNameValue)) {
				return false;
			}
			OperationPolicyNameValue o = (OperationPolicyNameValue) obj;
			// Null names compare equal, matching hashCode on the same field.
			return java.util.Objects.equals(this.name, o.name);
		}

		public int hashCode() {
			return java.util.Objects.hashCode(this.name);
		}

		public String toString() {
			return String.valueOf(this.name);
		}
	}
}
