/*
 * Holds a tagged 32-bit signed integer. Equality needs the parent's check and equal values. The
 * hash is 13 times the tag plus the value, and the text shows hex followed by decimal.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataInteger extends KMIPDataTypeObject {
	public static final byte TYPE = TYPE_INTEGER;
	private int value;
	
	public KMIPDataInteger(int tag, int value){
		super(tag);
		this.value = value;
	}
	
	@Override
	public byte getType() {
		return TYPE_INTEGER;
	}
	
	public int getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		// For example, tag 3 with value -1 hashes to 39 - 1 = 38, since Integer.hashCode is the
		// value itself.
		return (13 * tag) + Integer.valueOf(value).hashCode(); //prime
	}
	
	@Override
	public boolean equals(Object o) {
		if (super.equals(o) == false) {
			return false;
		}
		if (o == null || o instanceof KMIPDataInteger == false) {
			return false;
		}
		
		final KMIPDataInteger od = (KMIPDataInteger)o;
		return Utilities.equals(this.value, od.getValue());
	}
	
	@Override
	public String getValueAsString() {
		// For example, the value 26 prints as its hex form followed by " (26)".
		StringBuilder sb = new StringBuilder();
		sb.append(Utilities.intToHex(value));
		
		sb.append(" ("); //$NON-NLS-1$
		sb.append(value);
		sb.append(")"); //$NON-NLS-1$
		return sb.toString();
	}
	
	@Override
	public KMIPDataInteger clone() {
		return new KMIPDataInteger(tag, value);
	}
}
