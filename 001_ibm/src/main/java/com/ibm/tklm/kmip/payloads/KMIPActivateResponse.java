/*
 * Models the Activate response payload, whose one field is a unique identifier. The sending
 * constructor rejects a null identifier with an invalid-field KMIPException. The parsing
 * constructor accepts a list without one, so checkParsed enforces the same rule afterwards. The
 * other methods expose the value, encode it back to items and format it for logs.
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

public class KMIPActivateResponse extends KMIPResponsePayload
{
	private static Logger logger = Logger.getLogger(KMIPActivateResponse.class.getName());

	private KMIPDataTextString uniqueIdentifier;
	
	public KMIPActivateResponse(String aUniqueIdentifier) throws KMIPException
	{
		// This check runs before any assignment, so no half-built response is returned.
		if(aUniqueIdentifier == null) 
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		
		uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
	}
	
	public KMIPActivateResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		
		// Walks v from index to size; nulls are logged and skipped, and tags other than the
		// identifier go to handleUnrecognized.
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
					if(writeValue(uniqueIdentifier, tag)) 
					{
						uniqueIdentifier = o.getDataTextString(tag);	
					}
					break;
					
				default:
					handleUnrecognized(context, o);
			}	
		}
	}

	public String getUniqueIdentifier()
	{
		if(uniqueIdentifier == null) {
			return null;
		}
		return uniqueIdentifier.getValue();
	}
	
	/**
	 * Throws when parsing found no identifier tag; otherwise it returns with no further checks.
	 */
	public void checkParsed() throws KMIPException
	{
		if(uniqueIdentifier == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
	}
	
	public int getOperation() {
		return KMIP.OPERATION_ACTIVATE;
	}

	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException
	{
		// The list always holds exactly one element, the stored identifier field.
		ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>();
		a.add(uniqueIdentifier);
		return a;
	}
	
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPActivateResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
		sb.append(" } ");
		return sb.toString();
	}
	
}
