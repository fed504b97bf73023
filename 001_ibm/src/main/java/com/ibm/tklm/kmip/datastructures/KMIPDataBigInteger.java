/*
 * Wraps a signed integer of any size as its two's-complement big-endian bytes and rebuilds a
 * BigInteger on demand. Equality and hashing go by numeric value, so arrays that differ only in
 * leading sign bytes match. Null and empty arrays count as the same absent value.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

import java.math.BigInteger;

public class KMIPDataBigInteger extends KMIPDataTypeObject {
	public static final byte TYPE = TYPE_BIG_INTEGER;
	private byte[] value;
	
	/**
	 * A null argument leaves value null. For example, 255 becomes the bytes 0x00 0xFF, because
	 * toByteArray keeps a leading zero for the sign.
	 */
	public KMIPDataBigInteger(int tag, BigInteger bigInteger){
		super(tag);
		if (bigInteger != null) {
			this.value = bigInteger.toByteArray();
		}
	}
	
	/**
	 * The array is stored as given, so later changes made by the caller show through.
	 */
	public KMIPDataBigInteger(int tag, byte[] bytes){
		super(tag);
		this.value = bytes;
	}
	
	@Override
	public byte getType() {
		return TYPE_BIG_INTEGER;
	}
	
	public byte[] getValue() {
		return value;
	}
	
	/**
	 * hashCode and equals check for an empty array before calling this, because the BigInteger
	 * constructor rejects zero-length input.
	 */
	public BigInteger getBigInteger() {
		if (value == null) {
			return null;
		}
		return new BigInteger(value);
	}
	
	@Override
	public int hashCode() {
		// Hashes the numeric value, so leading sign-extension bytes do not change the hash.
		int hashCode = tag * 5903; //prime
		
		if (value != null && value.length > 0) {
			hashCode = 31 * hashCode + getBigInteger().hashCode(); //prime
		}
		return hashCode;
	}
	
	@Override
	public boolean equals(Object o) {
		if (super.equals(o) == false) {
			return false;
		}
		
		if (o == null || o instanceof KMIPDataBigInteger == false) {
			return false;
		}
		
		final KMIPDataBigInteger od = (KMIPDataBigInteger)o;
		
		//By contract an empty array is treated the same as null
		if ((value == null || value.length == 0) && (od.getValue() == null || od.getValue().length == 0)) {
			return true;
		}
		// Once the both-empty case is handled, one empty side and one non-empty side means
		// unequal.
		if ((value == null || value.length == 0) || (od.getValue() == null || od.getValue().length == 0)) {
			return false;
		}
		// Compares numerically, so the bytes 0xFF and 0xFF 0xFF both decode to -1 and are equal.
		return this.getBigInteger().equals(od.getBigInteger());
	}
	
	@Override
	public String getValueAsString() {
		
		if (value == null) return null;
		
		StringBuilder sb = new StringBuilder();
		sb.append(Utilities.byteArrayToHexString(getValue()));
		
		BigInteger number = new BigInteger(value);
		if(number != null) {
			sb.append(" (");
			sb.append(number.toString());
			sb.append(")");
		}
		
		return sb.toString();
	}

	@Override
	public KMIPDataBigInteger clone() {
		byte[] bytes = null;
		if (value != null) {
			bytes = new byte[value.length];
			for(int i = 0; i< value.length; i++) {
				bytes[i] = value[i];
			}
		}
		return new KMIPDataBigInteger(tag, bytes);
	}
}
