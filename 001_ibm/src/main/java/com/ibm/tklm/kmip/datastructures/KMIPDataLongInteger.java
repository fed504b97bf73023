/*
 * Holds a tagged 64-bit signed integer. Equality needs the parent's check and equal values. The
 * text shows hex followed by decimal.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataLongInteger extends KMIPDataTypeObject {
	public static final byte TYPE = TYPE_LONG_INTEGER;
	private long value;
	
	public KMIPDataLongInteger(int tag, long value){
		super(tag);
		this.value = value;
	}
	
	@Override
	public byte getType() {
		return TYPE_LONG_INTEGER;
	}
	
	public long getValue() {
		return value;
	}
	
	@Override
	public int hashCode(){
		// Long.hashCode XORs the high 32 bits into the low 32 bits. For example, 4294967296 has
		// high word 1 and low word 0, so it hashes to 1, and with tag 1 the result is 17 + 1 = 18.
		return (17 * tag) + Long.valueOf(value).hashCode(); //it's prime
	}
	
	@Override
	public boolean equals(Object o) {
		if (super.equals(o) == false) {
			return false;
		}
		if (o == null || o instanceof KMIPDataLongInteger == false) {
			return false;
		}
		
		final KMIPDataLongInteger od = (KMIPDataLongInteger)o;
		return Utilities.equals(this.value, od.getValue());
	}
	
	@Override
	public String getValueAsString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utilities.longToHex(value));
		
		sb.append(" ("); //$NON-NLS-1$
		sb.append(value);
		sb.append(")"); //$NON-NLS-1$
		return sb.toString();
	}
	
	@Override
	public KMIPDataLongInteger clone() {
		return new KMIPDataLongInteger(tag, value);
	}
}
