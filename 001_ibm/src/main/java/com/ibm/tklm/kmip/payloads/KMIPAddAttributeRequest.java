/*
 * Models the Add Attribute request: an optional target identifier plus one attribute. The parsing
 * constructor reads the identifier and the attribute structure from the decoded items. It fetches
 * the version-specific attribute parser from KMIPConfig only when an attribute tag appears.
 * checkParsed requires that an attribute exists, that it carries no index, and that it passes its
 * own checks. Encoding emits the identifier before the attribute structure and skips whichever is
 * null. The fields are protected, so subclasses can fill or read them.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPAddAttributeRequest extends KMIPRequestPayload
{
	private static Logger logger = Logger.getLogger(KMIPAddAttributeRequest.class.getName());
	
	/**
	 * This may stay null; the request is then sent without an identifier, and nothing in this
	 * class requires one.
	 */
	protected KMIPDataTextString uniqueIdentifier;
	
	protected KMIPAttribute attribute;
	
	/**
	 * Neither argument is checked here; a null attribute is only caught by checkParsed.
	 */
	public KMIPAddAttributeRequest(String aUniqueIdentifier, KMIPAttribute aAttribute)
	{
		if(aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
		attribute = aAttribute;
	}
	
	public KMIPAddAttributeRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v,int index, int size) throws KMIPException
	{
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// Created lazily and kept for the rest of the loop, so the config lookup runs at most once
		// per payload, and not at all when no attribute tag is present.
		KMIPAttributeParser attributeParser = null;

		while (index < size)
		{
			KMIPDataTypeObject o = v.get(index++);
			if (o == null)
			{
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			
			switch (tag)
			{
				case KMIP.TAG_UNIQUE_IDENTIFIER:
					if(writeValue(uniqueIdentifier, tag)) {
						uniqueIdentifier = o.getDataTextString(tag);
					}					
					break;
					
				case KMIP.TAG_ATTRIBUTE:
					if(writeValue(attribute, tag))
					{
						if (attributeParser == null) {
							attributeParser = KMIPConfig.getInstance().getAttributeParser(context);
						}
						// The item is read as a structure under this tag, and the attribute parser
						// builds the attribute from that structure.
						attribute = attributeParser.parseAttribute(context, o.getDataStruct(tag));
					}
					break;
					
				default:
					handleUnrecognized(context, o);
			}
		}
	}
	
	public void checkParsed() throws KMIPException
	{
		if(attribute == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Attribute is not specified");
		}
		// The order matters: a missing attribute is reported first, then an index, and only an
		// attribute without an index reaches its own checkParsed.
		if(attribute.getIndex() != null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Attribute Index may not be specified in an Add Attribute request.");
		}
		attribute.checkParsed();
	}
	
	public String getUniqueIdentifier()
	{
		if(uniqueIdentifier == null) {
			return null;
		}
		return uniqueIdentifier.getValue();
	}

	public KMIPAttribute getAttribute() throws KMIPException
	{
		return attribute;
	}
	
	public int getOperation() {
		return KMIP.OPERATION_ADD_ATTRIBUTE;
	}
	
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException
	{
		ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>();
		if (uniqueIdentifier != null) {
			a.add(uniqueIdentifier);
		}
		
		if (attribute != null) {
			a.add(attribute.getAttributeStruct());
		}
		return a;
	}
	
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPAddAttributeRequest");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
		if(attribute != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, attribute.getAttributeStruct()));
		}
		sb.append(" } ");
		return sb.toString();
	}
}
