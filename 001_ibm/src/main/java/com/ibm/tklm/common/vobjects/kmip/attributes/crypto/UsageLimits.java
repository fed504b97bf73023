/*
 * Stores a usage limit, a unit plus boxed total and current counts, as a single-valued attribute
 * named by USAGE_LIMITS. The outer class rejects any value that is not a UsageLimitsValue. The
 * value class lets its fields be changed after construction through setters.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;

/**
 * The KMIP "Usage Limits" attribute (single-valued).
 */
public class UsageLimits extends Attribute {

	private static final long serialVersionUID = 1L;

	public UsageLimits(UsageLimitsValue value) {
		super(Attribute.Types.USAGE_LIMITS.getName());
		setValue(value);
	}

	public UsageLimits(Type type, Long total, Long current) {
		this(new UsageLimitsValue(type, total, current));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// A null argument fails instanceof too and is rejected with IllegalArgumentException.
		if (!(value instanceof UsageLimitsValue)) {
			throw new IllegalArgumentException("Invalid UsageLimits value.");
		}
		setSingleValue(value);
	}

	@Override
	public UsageLimitsValue getValue() {
		return (UsageLimitsValue) super.getValue();
	}

	/**
	 * KMIP usage limits units; the protocol value is the ordinal plus one.
	 */
	public enum Type {
		BYTE, OBJECT
	}

	public static class UsageLimitsValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private Type type;
		/**
		 * Total and current are Long, so the constructor can leave them null; the setters take
		 * primitives and so can only store non-null numbers.
		 */
		private Long total;
		private Long current;

		public UsageLimitsValue(Type type, Long total, Long current) {
			this.type = type;
			this.total = total;
			this.current = current;
		}

		public Type getType() {
			return this.type;
		}

		public void setType(Type type) {
			this.type = type;
		}

		public Long getTotal() {
			return this.total;
		}

		public void setTotal(long total) {
			this.total = Long.valueOf(total);
		}

		public Long getCurrent() {
			return this.current;
		}

		public void setCurrent(long current) {
			this.current = Long.valueOf(current);
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof UsageLimitsValue)) {
				return false;
			}
			UsageLimitsValue o = (UsageLimitsValue) obj;
			// Enum constants are singletons, so == on type suffices and also treats two null types
			// as equal; the counts use null-safe Objects.equals.
			return this.type == o.type && java.util.Objects.equals(this.total, o.total)
					&& java.util.Objects.equals(this.current, o.current);
		}

		public int hashCode() {
			return java.util.Objects.hash(this.type, this.total, this.current);
		}

		public String toString() {
			return "type=" + this.type + ";total=" + this.total + ";current=" + this.current;
		}
	}
}
