/*
 * Abstract base for attributes that hold exactly one date. Subclasses pass their catalogue type
 * and the date; the constructor wraps the date in an AttributeDateValue and stores it through
 * setValue. setValue keeps the inherited values list at a single entry, so getValue, equals and
 * hashCode all rest on that one entry.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the KMIP date attributes (Initial Date, Activation Date, ...): one Date value.
 */
public abstract class AttributeDate extends Attribute {

	private static final long serialVersionUID = 1L;

	protected AttributeDate(Attribute.Types type, Date date) {
		super(type.getName());
		// Goes through setValue so the type check and the one-entry rule apply from construction
		// on.
		setValue(new AttributeDateValue(date));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// A null value is rejected too, since instanceof is false for null.
		if (!(value instanceof AttributeDateValue)) {
			throw new IllegalArgumentException("Invalid date value.");
		}
		// Enforce single value.
		if (this.values.size() == 0) {
			// The first value is appended with a null index; later calls replace position 0, so a
			// second date overwrites the first and the list never grows past one.
			this.values.add(new IndexedAttributeValue(null, value));
		} else {
			this.values.set(0, new IndexedAttributeValue(null, value));
		}
	}

	@Override
	public AttributeDateValue getValue() {
		return (AttributeDateValue) super.getValue();
	}

	public boolean equals(Object o) {
		// Requires the exact same class, so two different subclasses holding the same date compare
		// unequal.
		return o != null && o.getClass() == getClass() && this.values.equals(((AttributeDate) o).values);
	}

	public int hashCode() {
		// A constant offset plus the list's hash; equal objects have equal lists, so they get
		// equal hashes.
		return 70301 + this.values.hashCode();
	}

	public String toString() {
		return this.attributeName + ":" + this.values;
	}

	public static class AttributeDateValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private Date date;

		public AttributeDateValue(Date date) {
			this.date = date;
		}

		public Date getDate() {
			return this.date;
		}

		public boolean equals(Object o) {
			return o instanceof AttributeDateValue && java.util.Objects.equals(this.date, ((AttributeDateValue) o).date);
		}

		public int hashCode() {
			return java.util.Objects.hashCode(this.date);
		}

		public String toString() {
			return String.valueOf(this.date);
		}
	}
}
