/*
 * Models the Activate request payload, which carries at most one unique identifier. One
 * constructor wraps a string for sending; the other reads items from a decoded list, keeps the
 * identifier and passes any other tag to handleUnrecognized. getKMIPDataTypeObjects turns the
 * stored field back into a list for encoding, and toOnelineString gives a short form for logs.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPActivateRequest extends KMIPRequestPayload
{
	private static Logger logger = Logger.getLogger(KMIPActivateRequest.class.getName());
	
	private KMIPDataTextString uniqueIdentifier;
	
	/**
	 * A null identifier leaves the field null, and the encoded payload then has no items.
	 */
	public KMIPActivateRequest(String aUniqueIdentifier)
	{
		if(aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
	}
	
	public KMIPActivateRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v,int index, int size) throws KMIPException
	{
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		
		// index is a local copy, so advancing it here does not move the caller's position. Null
		// entries are logged and skipped.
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
					// Whether the parsed value is stored depends on writeValue, which receives the
					// field's current value and the tag.
					if(writeValue(uniqueIdentifier, tag))
						uniqueIdentifier = o.getDataTextString(tag);
					break;
				default:
					handleUnrecognized(context, o);
			}
		}
	}
	
	public String getUniqueIdentifier()
	{
		if(uniqueIdentifier != null)
			return uniqueIdentifier.getValue();
		return null;
	}
	
	public int getOperation() {
		return KMIP.OPERATION_ACTIVATE;
	}
	
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException
	{
		// The capacity of 1 matches the single field; the list is empty when no identifier is set.
		ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>(1);
		if (uniqueIdentifier != null)
			a.add(uniqueIdentifier);
		return a;
	}
	
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPActivateRequest");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
		sb.append(" } ");
		return sb.toString();
	}	
}
