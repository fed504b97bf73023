/*
 * Holds a tagged interval as an int, with no unit conversion or range check here, so negative
 * values pass through unchanged. Equality needs the parent's check and equal values. The text is
 * hex only.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataInterval extends KMIPDataTypeObject {
	public static final byte TYPE = TYPE_INTERVAL;
	private int value;
	
	public KMIPDataInterval(int tag, int value){
		super(tag);
		this.value = value;
	}
	
	@Override
	public byte getType() {
		return TYPE_INTERVAL;
	}
	
	public int getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		// For example, tag 1 with value 60 hashes to 19 + 60 = 79.
		return (19 * tag) + Integer.valueOf(value).hashCode(); //prime
	}
	
	@Override
	public boolean equals(Object o) {
		if (super.equals(o) == false) {
			return false;
		}
		if (o == null || o instanceof KMIPDataInterval == false) {
			return false;
		}
		
		final KMIPDataInterval od = (KMIPDataInterval)o;
		return Utilities.equals(this.value, od.getValue());
	}
	
	@Override
	public String getValueAsString() {
		return Utilities.intToHex(value);
	}
	
	@Override
	public KMIPDataInterval clone() {
		return new KMIPDataInterval(tag, value);
	}
}
