/*
 * Represents a tagged point in time as whole seconds since the epoch, converting to and from
 * java.util.Date, which counts milliseconds. Converting from a Date drops sub-second precision.
 * getDate returns null for values too large to express in milliseconds, and getValueAsString then
 * omits the readable date.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class KMIPDataDateTime extends KMIPDataTypeObject {
	public static final byte TYPE = TYPE_DATE_TIME;
	private static Logger logger = Logger.getLogger(KMIPDataDateTime.class.getName());
	/**
	 * Seconds since the epoch, not milliseconds.
	 */
	private long value; //seconds
	
	public KMIPDataDateTime(int tag, long seconds){
		super(tag);
		this.value = seconds;
	}

	/**
	 * Integer division truncates toward zero, so 1500 ms becomes 1 second and -1500 ms becomes -1
	 * second.
	 */
	public KMIPDataDateTime(int tag, Date date) throws KMIPException {
		super(tag);
		if ( date == null ) throw new KMIPException(KMIP.REASON_INVALID_FIELD,MessageFormat.format(Messages.getString("KMIPInvalidValue.1"),new Object[] { " date value","null" })); //$NON-NLS-1$ //$NON-NLS-2$
		this.value = date.getTime()/1000L; //Convert milliseconds to seconds
	}
	
	@Override
	public byte getType() {
		return TYPE_DATE_TIME;
	}
	
	public long getValue() {
		return value;
	}
	
	//Returns null if the value in milliseconds would not fit in a long
	public Date getDate() {
		// Long.MAX_VALUE/1000 is 9223372036854775. A larger value would overflow value*1000, so it
		// is logged in hex and null is returned.
		if (Long.MAX_VALUE/1000L < value) {
			logger.error(MessageFormat.format(Messages.getString("KMIPDataDateTime.1"),new Object[] {Utilities.longToHex(value)})); //$NON-NLS-1$
			return null;
		}
		return new Date(value*1000);
	}
	
	@Override
	public int hashCode() {
		// For example, tag 2 with value 10 hashes to 14 + 10 = 24.
		int hash = 7 * this.tag; //prime
		return hash + Long.valueOf(this.value).hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (super.equals(o) == false) {
			return false;
		}
		if (o == null || o instanceof KMIPDataDateTime == false) {
			return false;
		}
		
		final KMIPDataDateTime od = (KMIPDataDateTime)o;
		return Utilities.equals(this.value, od.getValue());
	}
	
	@Override
	public String getValueAsString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utilities.longToHex(getValue()));
		
		// The decoded date is appended only when getDate succeeds. Date.toString renders it in the
		// default time zone.
		Date d = getDate();
		if(d != null) {
			sb.append(" ("); //$NON-NLS-1$
			sb.append(d.toString());
			sb.append(")"); //$NON-NLS-1$
		}
		
		return sb.toString();
	}

	@Override
	public KMIPDataDateTime clone() {
		return new KMIPDataDateTime(tag, value);
	}
}
