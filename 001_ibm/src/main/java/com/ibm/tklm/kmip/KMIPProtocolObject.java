package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

/**
 * Common contract of the KMIP message parts: checks on locally built input, checks after parsing,
 * and handling of fields the parser does not recognise.
 */
public interface KMIPProtocolObject {

	/**
	 * Checks the fields of an object built locally (before encoding).
	 */
	public void checkInput() throws IllegalArgumentException;

	/**
	 * Checks the fields of an object built by the parser.
	 */
	public void checkParsed() throws KMIPException;

	/**
	 * Called by the parser for a field it does not recognise inside the named object.
	 */
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException;

}
