/*
 * Models the KMIP Application Specific Information attribute as a multi-valued attribute whose
 * entries each hold a namespace and an identifier string. The value class carries just that pair,
 * and builds equality, hashing and its "namespace=...;identifier=..." text from both fields, so
 * entries with the same pair are treated as the same value.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Application Specific Information" attribute (multi-valued, one instance per index).
 */
public class ApplicationSpecificInformation extends MultiValuedAttribute {

	private static final long serialVersionUID = 1L;

	public ApplicationSpecificInformation() {
		// The attribute name comes from the APPLICATION_SPECIFIC_INFORMATION catalogue entry.
		super(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
	}

	public ApplicationSpecificInformation(ApplicationSpecificInformationValue value) {
		this();
		setValue(value);
	}

	@Override
	public ApplicationSpecificInformationValue getValueAt(int index) {
		// Narrows the return type; a value of another class at that index makes the cast throw
		// ClassCastException.
		return (ApplicationSpecificInformationValue) super.getValueAt(index);
	}

	public static class ApplicationSpecificInformationValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private String namespace;
		private String identifier;

		public ApplicationSpecificInformationValue(String namespace, String identifier) {
			this.namespace = namespace;
			this.identifier = identifier;
		}

		public String getNamespace() {
			return this.namespace;
		}

		public String getIdentifier() {
			return this.identifier;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof ApplicationSpecificInformationValue)) {
				return false;
			}
			ApplicationSpecificInformationValue o = (ApplicationSpecificInformationValue) obj;
			// Either field may be null; Objects.equals treats two nulls as equal, and hashCode
			// hashes the same two fields, so equal values share a hash.
			return java.util.Objects.equals(this.namespace, o.namespace) && java.util.Objects.equals(this.identifier, o.identifier);
		}

		public int hashCode() {
			return java.util.Objects.hash(this.namespace, this.identifier);
		}

		public String toString() {
			return "namespace=" + this.namespace + ";identifier=" + this.identifier;
		}
	}
}
