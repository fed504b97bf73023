/*
 * Holds a tagged byte string. A null array and an empty array are the same absent value in both
 * equals and hashCode. clone makes an independent copy of the bytes.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

import java.util.Arrays;

public class KMIPDataOctetString extends KMIPDataTypeObject {
	public static final byte TYPE = TYPE_OCTET_STRING;
	private byte[] value;
	
	public KMIPDataOctetString(int tag, byte[] octets){
		super(tag);
		// The array is kept by reference, not copied.
		this.value = octets;
	}
	
	@Override
	public byte getType() {
		return TYPE_OCTET_STRING;
	}
	
	public byte[] getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		// The hash ignores the tag and folds in each byte as a signed value. Null and empty arrays
		// both give 8765, which keeps the hash consistent with equals. A single byte 0xFF gives
		// 31*8765 - 1 = 271714.
		int hashCode = 8765;
		
		if (value != null) {
			for(int i = 0; i < value.length; i++) {
				hashCode = 31 * hashCode + (int)value[i]; //prime
			}
		}
		return hashCode;
	}
	
	@Override
	public boolean equals(Object o) {
		if (super.equals(o) == false) {
			return false;
		}
		
		if (o == null || o instanceof KMIPDataOctetString == false) {
			return false;
		}
		
		final KMIPDataOctetString od = (KMIPDataOctetString)o;
		
		//By contract an empty array is treated the same as null
		if ((value == null || value.length == 0) && (od.getValue() == null || od.getValue().length == 0)) {
			return true;
		}
		// Compares the lengths and then each byte in order.
		return Arrays.equals(this.value, od.getValue());
	}
	
	@Override
	public String getValueAsString() {
		
		if (value != null) {
			return Utilities.byteArrayToHexString(value);
		} else {
			// A null value prints as "Null", while an empty array goes through the hex helper.
			return "Null";
		}
	}
	
	@Override
	public KMIPDataOctetString clone() {
		byte[] bytes = null;
		if (value != null) {
			bytes = new byte[value.length];
			for(int i = 0; i< value.length; i++) {
				bytes[i] = value[i];
			}
		}
		return new KMIPDataOctetString(tag, bytes);
	}
}
