/*
 * Pairs an attribute value with an optional index. equals and hashCode look only at the value, so
 * two instances holding equal values under different indexes count as equal; equalsReally also
 * requires both indexes to be null or equal.
 */
package com.ibm.tklm.common.vobjects.kmip;

import java.io.Serializable;

public class IndexedAttributeValue implements Serializable {

	private static final long serialVersionUID = 7384977811019340981L;
	private Integer indexI;
	private AttributeValueInterface avi;

	public IndexedAttributeValue(Integer indexI, AttributeValueInterface avi) {
		this.indexI = indexI;
		this.avi = avi;
	}

	public Integer getIndex() {
		return this.indexI;
	}

	public void setAVI(AttributeValueInterface avi) {
		this.avi = avi;
	}

	public AttributeValueInterface getAVI() {
		return this.avi;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{Index=" + this.indexI + ";");
		sb.append(this.avi.toString());
		sb.append("}");
		return sb.toString();
	}

	public boolean equals(Object o) {
		boolean b = false;

		if (o != null && o instanceof IndexedAttributeValue) {
			IndexedAttributeValue anIAV = (IndexedAttributeValue) o;

			b = this.avi.equals(anIAV.avi);
		}
		return b;
	}

	/**
	 * Ignores the index, matching equals; a null value leaves the hash at 66613.
	 */
	public int hashCode() {
		int hash = 66613;

		if (this.avi != null) {
			hash = hash + this.avi.hashCode();
		}
		return hash;
	}

	/**
	 * Example: with equal values, indexes 1 and 2 give false here but true from equals; both
	 * indexes null gives true, and one null gives false.
	 */
	public boolean equalsReally(Object o) {
		boolean b = false;

		if (o != null && o instanceof IndexedAttributeValue) {
			IndexedAttributeValue anIAV = (IndexedAttributeValue) o;

			if (this.indexI == null) {
				if (anIAV.indexI == null) {
					b = this.avi.equals(anIAV.avi);
				}
			} else if (anIAV.indexI != null) {
				if (this.indexI.equals(anIAV.indexI)) {
					b = this.avi.equals(anIAV.avi);
				}
			}
		}
		return b;
	}
}
