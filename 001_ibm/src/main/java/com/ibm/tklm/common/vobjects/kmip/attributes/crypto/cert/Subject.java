/*
 * Holds a certificate subject, a distinguished name plus alternative names, as a single-valued
 * attribute keyed by CERTIFICATE_SUBJECT. The outer class accepts only a SubjectValue, which
 * copies names from a collection or an array into its own list of strings and compares both parts.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import java.io.Serializable;

/**
 * The KMIP "X.509 Certificate Subject" attribute (single-valued).
 */
public class Subject extends Attribute {

	private static final long serialVersionUID = 1L;

	public Subject(SubjectValue value) {
		super(Attribute.Types.CERTIFICATE_SUBJECT.getName());
		setValue(value);
	}

	public Subject(String subject, Collection<?> alternativeNames) {
		this(new SubjectValue(subject, alternativeNames));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// A null value fails instanceof and throws IllegalArgumentException, as a wrong type does.
		if (!(value instanceof SubjectValue)) {
			throw new IllegalArgumentException("Invalid Subject value.");
		}
		setSingleValue(value);
	}

	@Override
	public SubjectValue getValue() {
		return (SubjectValue) super.getValue();
	}

	public static class SubjectValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private String subjectDN;
		private ArrayList<String> subjectANs = new ArrayList<String>();

		public SubjectValue(String subjectDN, Collection<?> alternativeNames) {
			this.subjectDN = subjectDN;
			// A null collection leaves the list empty; null entries are kept as null and the
			// others are stored via toString.
			if (alternativeNames != null) {
				for (Object an : alternativeNames) {
					this.subjectANs.add(an == null ? null : an.toString());
				}
			}
		}

		public SubjectValue(String subjectDN, String[] alternativeNames) {
			// The array is wrapped as a list and then copied by the collection constructor, so
			// later changes to the array do not reach this value.
			this(subjectDN, alternativeNames == null ? null : Arrays.asList(alternativeNames));
		}

		public String getSubjectDN() {
			return this.subjectDN;
		}

		public ArrayList<String> getSubjectANs() {
			// The internal list is returned directly, so edits made through it change equality and
			// hash.
			return this.subjectANs;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof SubjectValue)) {
				return false;
			}
			SubjectValue o = (SubjectValue) obj;
			return java.util.Objects.equals(this.subjectDN, o.subjectDN) && this.subjectANs.equals(o.subjectANs);
		}

		public int hashCode() {
			return java.util.Objects.hash(this.subjectDN, this.subjectANs);
		}

		public String toString() {
			return "subject=" + this.subjectDN + ";alternativeNames=" + this.subjectANs;
		}
	}
}
