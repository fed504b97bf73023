/*
 * Holds a tagged enumeration as a plain int code, with no check that the code belongs to any set.
 * Equality needs the parent's check to pass and the codes to match. The text form is only the hex
 * string from Utilities.intToHex.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataEnumeration extends KMIPDataTypeObject {
	public static final byte TYPE = TYPE_ENUMERATION;
	private int value;
	
	public KMIPDataEnumeration(int tag, int value){
		super(tag);
		this.value = value;
	}
	
	@Override
	public byte getType() {
		return TYPE_ENUMERATION;
	}
	
	public int getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		// For example, tag 2 with value 5 hashes to 62 + 5 = 67.
		return (31 * tag) + Integer.valueOf(value).hashCode(); //prime
	}
	
	@Override
	public boolean equals(Object o) {
		if (super.equals(o) == false) {
			return false;
		}
		if (o == null || o instanceof KMIPDataEnumeration == false) {
			return false;
		}
		
		final KMIPDataEnumeration od = (KMIPDataEnumeration)o;
		return Utilities.equals(this.value, od.getValue());
	}
	
	@Override
	public String getValueAsString() {
		return Utilities.intToHex(value);
	}

	@Override
	public KMIPDataEnumeration clone() {
		return new KMIPDataEnumeration(tag, value);
	}
}
