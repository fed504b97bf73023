/*
 * Layers 1.2 attribute types over the 1.1 attribute parser. When KMIPConfig's version gate accepts
 * the context, structure values named Key Value Location, Key Value Present or Alternative Name
 * get their own classes, and attributes are wrapped as KMIPv11Attribute. Other names and rejected
 * contexts move down to the 1.1 parser, so Digest and the X.509 names are still resolved there.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.AlternativeName;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.KMIPv11Attribute;
import com.ibm.tklm.kmip.attributes.KeyValueLocation;
import com.ibm.tklm.kmip.attributes.KeyValuePresent;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.server.api.kmip.KMIP;

public class KMIPv12AttributeParser extends KMIPv11AttributeParser {
    protected static KMSDebug debug = KMSDebug.getInstance();

	public KMIPv12AttributeParser() {
	}
	
	@Override
	protected KMIPAttribute parseAttribute(ParsingContext context, String name, Integer index, KMIPAttributeValue value) throws KMIPException {
		// The gate comes from the KMIPConfig singleton rather than the private comparison the 1.1
		// parser uses, so what counts as a matching version is decided there.
		if (KMIPConfig.getInstance().useThisParserVersion(context)) {
			return new KMIPv11Attribute(name, index, value);
		} else {
			return super.parseAttribute(context, name, index, value);
		}
	}
	
	@Override
	public KMIPAttributeValue parseAttributeValue(ParsingContext context, String name, KMIPDataTypeObject o) throws KMIPException {
		if (KMIPConfig.getInstance().useThisParserVersion(context)) {
			if (o != null && (o.getType() == KMIPDataTypeObject.TYPE_STRUCTURE)) {			
				KMIPDataStruct struct = o.getDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
				if ("Key Value Location".equals(name)) {
					return new KeyValueLocation(context, struct);
				} else if ("Key Value Present".equals(name)) {
					return new KeyValuePresent(context, struct);
				} else if ("Alternative Name".equals(name)) {
					return new AlternativeName(context, struct);
				}
			}
		}
		// Unmatched names fall to the 1.1 parser, which still recognizes Digest under its own
		// at-or-above-1.1 check.
		return super.parseAttributeValue(context, name, o);
	}
	
	@Override
	protected KMIPAttributeValue handleUnrecognized(ParsingContext context, String name, KMIPDataTypeObject o) throws KMIPException {
		o.getDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
		// Delegating to the 1.1 handler keeps the three X.509 certificate names resolvable at this
		// layer.
		return super.handleUnrecognized(context, name, o);
	}
}
