/*
 * Keeps a usage mask as a raw int in a single-valued attribute named by CRYPTOGRAPHIC_USAGE_MASK;
 * the outer class accepts only a UsageMaskValue, which exposes the bits both as an int and as a
 * UsageSet.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Cryptographic Usage Mask" attribute (single-valued).
 */
public class UsageMask extends Attribute {

	private static final long serialVersionUID = 1L;

	public UsageMask(UsageMaskValue value) {
		super(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		setValue(value);
	}

	public UsageMask(int mask) {
		this(new UsageMaskValue(mask));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// Null or a foreign value type fails instanceof and throws IllegalArgumentException.
		if (!(value instanceof UsageMaskValue)) {
			throw new IllegalArgumentException("Invalid UsageMask value.");
		}
		setSingleValue(value);
	}

	@Override
	public UsageMaskValue getValue() {
		return (UsageMaskValue) super.getValue();
	}

	public static class UsageMaskValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private int mask;

		public UsageMaskValue(int mask) {
			this.mask = mask;
		}

		public int getIntValue() {
			return this.mask;
		}

		/**
		 * The usages of the mask.
		 */
		public UsageSet getValue() {
			// A new UsageSet is built from the stored bits on every call, so repeated calls return
			// distinct objects; getIntValue gives the bits unchanged.
			return new UsageSet(this.mask);
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof UsageMaskValue)) {
				return false;
			}
			UsageMaskValue o = (UsageMaskValue) obj;
			// Equality uses the int alone, so two masks with the same bits match.
			return this.mask == o.mask;
		}

		public int hashCode() {
			return java.util.Objects.hashCode(this.mask);
		}

		public String toString() {
			return String.valueOf(this.mask);
		}
	}
}
