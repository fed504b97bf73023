/*
 * Layers protocol 1.1 attribute types over the base attribute parser. When the context version
 * compares at or above 1.1, attributes are wrapped as KMIPv11Attribute and Digest structures
 * become Digestv11. The three X.509 certificate names are resolved in the unrecognized-name hook.
 * Any case a method does not claim falls back to the superclass, and both version-gated overrides
 * share one private check against a fixed 1.1 constant.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.Digestv11;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.KMIPv11Attribute;
import com.ibm.tklm.kmip.attributes.X509CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.X509CertificateIssuer;
import com.ibm.tklm.kmip.attributes.X509CertificateSubject;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.server.api.kmip.KMIP;

public class KMIPv11AttributeParser extends KMIPAttributeParser {
	
	/**
	 * Fixed 1.1 threshold the version gate compares against; static, so one instance serves every
	 * parser object.
	 */
	private static final KMIPProtocolVersion protocolVersionv11 = new KMIPProtocolVersion(Integer.valueOf(1), Integer.valueOf(1));

	public KMIPv11AttributeParser() {
	}
	
	@Override
	protected KMIPAttribute parseAttribute(ParsingContext context, String name, Integer index, KMIPAttributeValue value) throws KMIPException {
		if (useThisParserVersion(context)) {
			return new KMIPv11Attribute(name, index, value);
		} else {
			return super.parseAttribute(context, name, index, value);
		}
	}
	
	@Override
	public KMIPAttributeValue parseAttributeValue(ParsingContext context, String name, KMIPDataTypeObject o) throws KMIPException {
		// Only structure-typed values named Digest are taken here; a null object, a non-structure
		// type or any other name reaches the superclass even on a 1.1 context.
		if (useThisParserVersion(context)) {
			// type 1 = structure, tag 0x42000B = attribute value
			if (o != null && (o.getType() == KMIPDataTypeObject.TYPE_STRUCTURE)) {			
				KMIPDataStruct struct = o.getDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
				if ("Digest".equals(name)) {
					return new Digestv11(context, struct);
				} 
			}
		}
		return super.parseAttributeValue(context, name, o);
	}
	
	@Override
	protected KMIPAttributeValue handleUnrecognized(ParsingContext context, String name, KMIPDataTypeObject o) throws KMIPException {
		// The struct is pulled out once before the name match, so each X.509 branch builds from
		// the same attribute value structure.
		KMIPDataStruct struct = o.getDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
		if ("X.509 Certificate Identifier".equals(name)) {
			return new X509CertificateIdentifier(context, struct);
		} else if ("X.509 Certificate Issuer".equals(name)) {
				return new X509CertificateIssuer(context, struct);
		} else if ("X.509 Certificate Subject".equals(name)) {
			return new X509CertificateSubject(context, struct);
		} else {
			return super.handleUnrecognized(context, name, o);
		}
	}

	/**
	 * A null context yields false and the superclass path; otherwise the result is true when the
	 * version compares at or above 1.1, so later versions pass too, not only 1.1 itself.
	 */
	private boolean useThisParserVersion(ParsingContext context) {
		boolean answer = false;
		if (context != null) {
			KMIPProtocolVersion contextVersion = context.getVersion();
			answer = (contextVersion.compareTo(protocolVersionv11) >= 0);
		}
		return answer;
	}
}
