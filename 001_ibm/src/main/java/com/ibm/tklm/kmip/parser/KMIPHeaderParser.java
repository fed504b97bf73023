package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.server.api.kmip.KMIP;

/**
 * This class is used to parse the KMIP Header.  This class
 * may be overridden to allow different parsing.
 *
 */
public class KMIPHeaderParser {

	/**
	 * This method is used to parse the header.
	 * 
	 * @param headerObject The headerObject is the full dataTypeObject that contains 
	 * the header structure.  This will be a KMIP Structure.
	 * 
	 * It may not be null.
	 * @return A KMIPHeader object will be returned
	 * 
	 * @throws KMIPException
	 */
	public KMIPHeader parseHeader(KMIPDataTypeObject headerObject) throws KMIPException {
		// Check that we have a header
		if (headerObject == null) {
			// Status 7 is used for a null header, whereas the message-level checks in KMIPParser
			// use status 4.
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HEADER"));
		}
		
		// Only null is checked here; whether the object is a structure and its fields are complete
		// are left to KMIPHeader and its checkParsed.
		return new KMIPHeader(headerObject);
	}
	
}
