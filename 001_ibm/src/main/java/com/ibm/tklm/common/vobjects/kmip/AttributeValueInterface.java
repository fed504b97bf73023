package com.ibm.tklm.common.vobjects.kmip;

/**
 * Marker for the value carried by a KMIP attribute value object.
 */
public interface AttributeValueInterface {
	/**
	 * Shared marker for an absent numeric value.
	 */
	public static final int NOVALUE = -1;
}
