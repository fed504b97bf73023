/*
 * Holds a tagged boolean. Instances are equal when the parent's check passes and the values match.
 * The text form comes from the message keys through Messages, so the words shown depend on the
 * loaded bundles.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataBoolean extends KMIPDataTypeObject {
	public static final byte TYPE = TYPE_BOOLEAN;
	private boolean value;
	
	public KMIPDataBoolean(int tag, boolean tf){
		super(tag);
		value = tf;
	}
	
	@Override
	public byte getType() {
		return TYPE_BOOLEAN;
	}
	
	public boolean getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		// Boolean.hashCode gives 1231 for true and 1237 for false, so with tag 1 the hash is 1254
		// for true and 1260 for false.
		return (tag * 23) + Boolean.valueOf(value).hashCode(); //it's prime
	}
	
	@Override
	public boolean equals(Object o) {
		if (super.equals(o) == false) {
			return false;
		}
		if (o == null || o instanceof KMIPDataBoolean == false) {
			return false;
		}
		
		final KMIPDataBoolean od = (KMIPDataBoolean)o;
		return Utilities.equals(this.value, od.getValue());
	}
	
	@Override
	public String getValueAsString() {
		if (value == true) {
			return Messages.getString("KMIPDataBoolean.0"); //$NON-NLS-1$
		}
		return Messages.getString("KMIPDataBoolean.1"); //$NON-NLS-1$
	}
	
	@Override
	public KMIPDataBoolean clone() {
		return new KMIPDataBoolean(tag, value);
	}
}
