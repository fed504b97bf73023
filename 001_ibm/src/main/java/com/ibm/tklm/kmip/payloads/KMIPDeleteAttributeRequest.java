/*
 * Models the Delete Attribute request payload: the name of the attribute to remove, plus an
 * optional object identifier and attribute index. The building constructor wraps whichever values
 * are non-null without checking them. The parsing constructor assigns tagged elements from a list,
 * and checkParsed rejects a payload that lacks the attribute name. getKMIPDataTypeObjects emits
 * identifier, name and index in that order, each only when set.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPDeleteAttributeRequest extends KMIPRequestPayload {
		
    private static Logger logger = Logger.getLogger(com.ibm.tklm.kmip.payloads.KMIPDeleteAttributeRequest.class.getName());
	
	private KMIPDataTextString uniqueIdentifier; //optional
	private KMIPDataTextString attributeName; //required
	/**
	 * Left null when not given, in which case it is neither encoded nor included in the log line.
	 */
	protected KMIPDataInteger attributeIndex; //optional
	
	//for building the payload
	public KMIPDeleteAttributeRequest(String aUniqueIdentifier, String aAttributeName, Integer aAttributeIndex) {

		
		// No argument is required here; a null name leaves attributeName null, and this
		// constructor does not report it.
		if (aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
		if (aAttributeName != null) {
			attributeName = new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_NAME, aAttributeName);
		}
		if (aAttributeIndex != null) {
			attributeIndex = new KMIPDataInteger(KMIP.TAG_ATTRIBUTE_INDEX, aAttributeIndex);
		}
	}

	/**
	 * Reads elements from index to size, skipping null entries after a debug log. Each of the
	 * three known tags is stored only when writeValue, given the current field, returns true.
	 */
	public KMIPDeleteAttributeRequest(ParsingContext context,
			ArrayList<KMIPDataTypeObject> dataObjects, int index, int size)
			throws KMIPException {
		
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while ( index < size) {
			
			KMIPDataTypeObject o = dataObjects.get(index++);
			if (null == o) {
	            logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			
			int tag = o.getTag();
			switch (tag) {
			case KMIP.TAG_UNIQUE_IDENTIFIER: // unique identifier
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = o.getDataTextString(tag); 
				}
				break;
				
			case KMIP.TAG_ATTRIBUTE_NAME: // attribute name
				if (writeValue(attributeName, tag)) {
					attributeName = o.getDataTextString(tag); 
				}
				break;
				
			case KMIP.TAG_ATTRIBUTE_INDEX: // attribute index
				if (writeValue(attributeIndex, tag)) {
					attributeIndex = o.getDataInteger(tag); 
				}
				break;
				
			default:
				handleUnrecognized(context, o);
				break;
			}
		}

	}
	
	@Override
	public void checkParsed() throws KMIPException {
		
		// Only the attribute name is required; a missing identifier or index passes.
		if (attributeName == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_NAME"));
	}
	
	/**
	 * Each getter returns null when its field was never built or parsed.
	 */
	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getValue();
	}

	public String getAttributeName() {
		if (attributeName == null)
			return null;
		return attributeName.getValue();
	}
	
	public Integer getAttributeIndex() {
		if (attributeIndex == null)
			return null;
		return attributeIndex.getValue();
	}
	
	@Override
	public int getOperation() {
		
	    return KMIP.OPERATION_DELETE_ATTRIBUTE;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {

		// Order is identifier, name, index, with absent fields left out, so a request built with
		// all nulls encodes as an empty list.
		ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>();
		if (uniqueIdentifier != null) {
			a.add(uniqueIdentifier);
		}
		if (attributeName != null) {
			a.add(attributeName);
		}
		if (attributeIndex != null) {
			a.add(attributeIndex);
		}
		return a;
	}
	
	@Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("KMIPDeleteAttributeRequest");
        sb.append(" { ");
        
        // The identifier uses the three-argument form with an empty string and the name the
        // two-argument form; both are appended whether or not set, while the index is appended
        // only when present.
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE_NAME, attributeName));
        if (attributeIndex != null) {
        	sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE_INDEX, attributeIndex));
        }

        sb.append(" } ");

        return sb.toString();
    }


}
