/*
 * Recertify request payload whose construction, parsing and encoding are inherited unchanged; only
 * the check run after parsing is overridden here.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

public class KMIPv11RecertifyRequest extends KMIPRecertifyRequest {

	public KMIPv11RecertifyRequest(String aUniqueIdentifier, 
			Integer certReqType, byte[] aCertificateRequest,
			Integer aOffset, Name[] templates, 
			KMIPAttribute[] attributes) {
		super(aUniqueIdentifier, certReqType, aCertificateRequest, aOffset, templates, attributes);
	}

	public KMIPv11RecertifyRequest(ParsingContext context,
			ArrayList<KMIPDataTypeObject> dtoList, int tokenIndex, int size) throws KMIPException {
		super(context, dtoList, tokenIndex, size);
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Validates only the explicit attributes of the inherited template attribute against this
		// operation and direction. Template names are not checked, and a missing template or
		// attribute array passes without error.
		if (templateAttribute != null) {
			KMIPAttribute[] newAttributes = templateAttribute.getAttributes();
			if (newAttributes != null) {
				Utilities.checkAttributes(this.getOperation(), isRequest(), 
						newAttributes);
			}
		}
	}
}
