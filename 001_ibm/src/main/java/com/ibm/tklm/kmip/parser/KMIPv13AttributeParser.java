/*
 * Adds the 1.3 Random Number Generator attribute value on top of the 1.2 attribute parser and
 * passes every other case down the chain.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPv13Config;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.RandomNumberGenerator;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.server.api.kmip.KMIP;

public class KMIPv13AttributeParser extends KMIPv12AttributeParser {

	public KMIPv13AttributeParser() {
	}
	
	@Override
	public KMIPAttributeValue parseAttributeValue(ParsingContext context, String name, KMIPDataTypeObject o) throws KMIPException {
		// The gate is asked explicitly about version 1.3; only a structure value named Random
		// Number Generator is claimed, and other names still get the 1.2 and 1.1 handling below.
		if (KMIPConfig.getInstance().useThisParserVersion(context, KMIPv13Config.PROTOCOL_VERSION_V13)) {
			if (o != null && (o.getType() == KMIPDataTypeObject.TYPE_STRUCTURE)) {			
				KMIPDataStruct struct = o.getDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
				if ("Random Number Generator".equals(name)) {
					return new RandomNumberGenerator(context, struct);
				}
			}
		}
		return super.parseAttributeValue(context, name, o);
	}
}
