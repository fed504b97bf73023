/*
 * Parses capability information for the 1.4 parser chain by building the v1.3 capability type
 * directly from the structure, so 1.4 messages get the same class as 1.3.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPv13CapabilityInformation;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;

public class KMIPv14BaseObjectParser extends KMIPv13BaseObjectParser
{
	public KMIPv13CapabilityInformation parseCapabilityInformation(ParsingContext context, KMIPDataStruct o) throws KMIPException
	{
		return new KMIPv13CapabilityInformation(context, o);
	}
}
