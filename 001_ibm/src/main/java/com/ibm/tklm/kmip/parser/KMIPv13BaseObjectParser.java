/*
 * Adds factories for four 1.3 base objects: RNG parameters, validation information, profile
 * information and capability information. Each builds its object straight from the context and
 * structure with no version gate. Every other parsing method is inherited unchanged from the 1.2
 * parser.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPv13CapabilityInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13ProfileInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13RngParameters;
import com.ibm.tklm.kmip.baseobjects.KMIPv13ValidationInformation;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;

public class KMIPv13BaseObjectParser extends KMIPv12BaseObjectParser {
	public KMIPv13BaseObjectParser() {
		super();
	}
	
	public KMIPv13RngParameters parseRngParameters(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		return new KMIPv13RngParameters(context, s);
	}
	
	public KMIPv13ValidationInformation parseValidationInformation(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		return new KMIPv13ValidationInformation(context, s);
	}

	public KMIPv13ProfileInformation parseProfileInformation(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		return new KMIPv13ProfileInformation(context, s);
	}

	public KMIPv13CapabilityInformation parseCapabilityInformation(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		return new KMIPv13CapabilityInformation(context, s);
	}
}
