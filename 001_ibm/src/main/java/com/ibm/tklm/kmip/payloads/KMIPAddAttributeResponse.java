/*
 * Models the Add Attribute response, built either from an identifier and an attribute or by
 * parsing decoded items. Parsing mirrors the request: the identifier is read as text, and the
 * attribute structure goes through a parser obtained from KMIPConfig for this context. Unlike the
 * request, checkParsed requires both the identifier and the attribute, then hands the attribute to
 * Utilities.checkAttributes with this operation and the response flag. Encoding lists the
 * identifier and then the attribute structure, leaving out null fields.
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

public class KMIPAddAttributeResponse extends KMIPResponsePayload
{
	private static Logger logger = Logger.getLogger(KMIPAddAttributeRequest.class.getName());
	
	private KMIPDataTextString uniqueIdentifier;
	private KMIPAttribute attribute;

	/**
	 * Stores both arguments as given, including nulls; checkParsed is where missing fields are
	 * rejected.
	 */
	public KMIPAddAttributeResponse(String aUniqueIdentifier, KMIPAttribute aAttribute) throws KMIPException
	{
		if(aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
		attribute = aAttribute;
	}
	
	public KMIPAddAttributeResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v,int index, int size) throws KMIPException
	{
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// Looked up at the first attribute tag and reused after that, so no parser is fetched when
		// the items hold no attribute.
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
						attribute = attributeParser.parseAttribute(context, o.getDataStruct(tag));
					}
					break;
					
				default:
					handleUnrecognized(context, o);
			}
		}
	}

	/**
	 * The checks run in order: identifier, then attribute, then Utilities.checkAttributes. The
	 * first failure throws and stops the rest.
	 */
	public void checkParsed() throws KMIPException
	{
		if(uniqueIdentifier == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
		if(attribute == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE"));
		}
		Utilities.checkAttributes(getOperation(), isRequest(), attribute);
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
	
	/**
	 * For a response holding identifier "k1" and one attribute, the list is [identifier item,
	 * attribute structure]; with only the attribute set, it has just the structure.
	 */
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

	/**
	 * The identifier is always passed to the formatter with an empty default, while the attribute
	 * part is appended only when an attribute is present.
	 */
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPAddAttributeResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
		if(attribute != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, attribute.getAttributeStruct()));
		}
		sb.append(" } ");
		return sb.toString();
	}
}
