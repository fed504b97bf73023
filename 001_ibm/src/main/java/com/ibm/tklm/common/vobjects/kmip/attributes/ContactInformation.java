/*
 * Models the single-valued KMIP Contact Information attribute, which holds one free-text string.
 * Both constructors end in setValue, which accepts only a ContactInformationValue and hands it to
 * the base's setSingleValue; getValue narrows whatever is stored back to that type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Contact Information" attribute (single-valued).
 */
public class ContactInformation extends Attribute {

	private static final long serialVersionUID = 1L;

	public ContactInformation(ContactInformationValue value) {
		super(Attribute.Types.CONTACT_INFORMATION.getName());
		// Goes through the overridden setValue, so the type check applies from construction on.
		setValue(value);
	}

	public ContactInformation(String info) {
		this(new ContactInformationValue(info));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// Null and every other value class throw IllegalArgumentException here, before anything is
		// stored.
		if (!(value instanceof ContactInformationValue)) {
			throw new IllegalArgumentException("Invalid ContactInformation value.");
		}
		setSingleValue(value);
	}

	@Override
	public ContactInformationValue getValue() {
		return (ContactInformationValue) super.getValue();
	}

	public static class ContactInformationValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private String info;

		public ContactInformationValue(String info) {
			this.info = info;
		}

		public String getInfo() {
			return this.info;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof ContactInformationValue)) {
				return false;
			}
			ContactInformationValue o = (ContactInformationValue) obj;
			// Two values with null info compare equal, consistent with hashCode.
			return java.util.Objects.equals(this.info, o.info);
		}

		public int hashCode() {
			return java.util.Objects.hashCode(this.info);
		}

		public String toString() {
			return String.valueOf(this.info);
		}
	}
}
