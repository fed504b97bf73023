package com.ibm.tklm.common.vobjects.kmip;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.ArrayList;

/**
 * Base of the KMIP attributes that may hold several instances, each under its own index.
 */
public abstract class MultiValuedAttribute extends Attribute implements Cloneable {

	private static final long serialVersionUID = 1L;

	protected MultiValuedAttribute(String aName) {
		super(aName, true, true, true, true);
	}

	/**
	 * Adds an instance; the index may be null when the store assigns it.
	 */
	public void addEntry(IndexedAttributeValue iav) {
		this.values.add(iav);
	}

	/**
	 * A copy of this attribute with its own list of the same instances.
	 */
	public MultiValuedAttribute copy() {
		try {
			MultiValuedAttribute copy = (MultiValuedAttribute) super.clone();
			copy.values = new ArrayList<IndexedAttributeValue>(this.values);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the n-th instance in insertion order.
	 */
	public IndexedAttributeValue getEntryAt(int n) {
		return this.values.get(n);
	}

	/**
	 * Returns the value stored under the attribute index; an entry without index counts by its
	 * position. Null when there is none.
	 */
	public AttributeValueInterface getValueAt(int index) {
		for (IndexedAttributeValue iav : this.values) {
			if (iav.getIndex() != null && iav.getIndex().intValue() == index) {
				return iav.getAVI();
			}
		}
		if (index >= 0 && index < this.values.size() && this.values.get(index).getIndex() == null) {
			return this.values.get(index).getAVI();
		}
		return null;
	}

	/**
	 * Sets the value under the attribute index, replacing an instance with the same index.
	 */
	public void setValue(int index, AttributeValueInterface value) {
		for (int i = 0; i < this.values.size(); i++) {
			Integer idx = this.values.get(i).getIndex();
			if (idx != null && idx.intValue() == index) {
				this.values.set(i, new IndexedAttributeValue(index, value));
				return;
			}
		}
		this.values.add(new IndexedAttributeValue(index, value));
	}

	/**
	 * Adds the value without an index.
	 */
	@Override
	public void setValue(AttributeValueInterface value) {
		this.values.add(new IndexedAttributeValue(null, value));
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && this.attributeName.equals(((Attribute) o).getAttributeName())
				&& this.values.equals(((MultiValuedAttribute) o).values);
	}

	public int hashCode() {
		return 33301 + this.values.hashCode();
	}

	public String toString() {
		return this.attributeName + ":" + this.values;
	}
}
