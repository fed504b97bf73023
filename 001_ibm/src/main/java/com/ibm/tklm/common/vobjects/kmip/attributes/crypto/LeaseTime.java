/*
 * Wraps a lease time in seconds as a single-valued attribute: the outer class registers under the
 * LEASE_TIME type name and accepts only a LeaseTimeValue, which holds the raw int and compares by
 * it.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Lease Time" attribute (single-valued).
 */
public class LeaseTime extends Attribute {

	private static final long serialVersionUID = 1L;

	public LeaseTime(LeaseTimeValue value) {
		super(Attribute.Types.LEASE_TIME.getName());
		setValue(value);
	}

	public LeaseTime(int seconds) {
		this(new LeaseTimeValue(seconds));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// instanceof is false for null too, so a null value is rejected here with
		// IllegalArgumentException, as is any other value type; both constructors pass through
		// this check.
		if (!(value instanceof LeaseTimeValue)) {
			throw new IllegalArgumentException("Invalid LeaseTime value.");
		}
		setSingleValue(value);
	}

	@Override
	public LeaseTimeValue getValue() {
		return (LeaseTimeValue) super.getValue();
	}

	public static class LeaseTimeValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private int seconds;

		public LeaseTimeValue(int seconds) {
			this.seconds = seconds;
		}

		public int getValue() {
			return this.seconds;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof LeaseTimeValue)) {
				return false;
			}
			LeaseTimeValue o = (LeaseTimeValue) obj;
			return this.seconds == o.seconds;
		}

		public int hashCode() {
			// Objects.hashCode boxes the int, giving the same hash as Integer.hashCode, which is
			// the number of seconds itself.
			return java.util.Objects.hashCode(this.seconds);
		}

		public String toString() {
			return String.valueOf(this.seconds);
		}
	}
}
