/*
 * Holds a KMIP text-string value under a tag, treating null and empty as the same value. equals
 * runs the base tag check before comparing strings, and hashCode gives both empty forms one hash
 * so the two stay consistent.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataTextString extends KMIPDataTypeObject {
	public static final byte TYPE = TYPE_TEXT_STRING;

	private String value;

	public KMIPDataTextString(int tag, String s) {
		super(tag);
		this.value = s;
	}

	@Override
	public byte getType() {
		return TYPE_TEXT_STRING;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31291;
		// null and empty values are equal, so they must hash alike
		if (value == null || value.length() == 0) {
			return prime;
		} else {
			return prime * value.hashCode();
		}
	}

	@Override
	public boolean equals(Object o) {
		// A different tag rejects the pair before either value is examined.
		if (!super.equals(o)) {
			return false;
		}
		if (o == null || !(o instanceof KMIPDataTextString)) {
			return false;
		}
		KMIPDataTextString od = (KMIPDataTextString) o;
		// Strings are compared only when either side is non-empty, so null against "" falls
		// through and returns true.
		if ((value != null && value.length() != 0) || (od.getValue() != null && od.getValue().length() != 0)) {
			return Utilities.equals(value, od.getValue());
		}
		return true;
	}

	@Override
	public String getValueAsString() {
		if (value != null) {
			return value;
		} else {
			return "Null";
		}
	}

	@Override
	public KMIPDataTextString clone() {
		String s = null;
		if (value != null) {
			s = new String(value);
		}
		return new KMIPDataTextString(tag, s);
	}

}
