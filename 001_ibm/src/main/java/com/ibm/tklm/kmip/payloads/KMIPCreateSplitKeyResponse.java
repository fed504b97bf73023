/*
 * Models the Create Split Key response payload (operation 40): zero or more unique identifiers and
 * an optional template attribute carrying returned attributes. One constructor builds it from Java
 * values. The other collects repeated unique identifier elements in order and takes the template
 * attribute from a parsed list. getKMIPDataTypeObjects emits the identifiers first and then the
 * template, and the getters convert back to plain arrays.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCreateSplitKeyResponse extends KMIPResponsePayload {
	
    private static Logger logger = Logger.getLogger(com.ibm.tklm.kmip.payloads.KMIPCreateSplitKeyResponse.class.getName());
	
	private KMIPTemplateAttribute templateAttribute; //optional
	/**
	 * Stays null rather than empty when there are no identifiers, both when built from an empty
	 * list and when parsed with none.
	 */
	private ArrayList<KMIPDataTextString> uniqueIdentifiers; //optional

	//for building the payload
	public KMIPCreateSplitKeyResponse(
			Integer aObjectType, 
			ArrayList<String> aUniqueIdentifiers, 
			ArrayList<KMIPAttribute> attributes) throws KMIPException {
		
		// A null or empty list leaves the field null; each string becomes its own tagged element,
		// in list order.
		if (aUniqueIdentifiers != null && aUniqueIdentifiers.size() > 0) {
			uniqueIdentifiers = new ArrayList<KMIPDataTextString> (aUniqueIdentifiers.size());
			for (int i = 0; i < aUniqueIdentifiers.size(); i++) {
				uniqueIdentifiers.add(new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifiers.get(i)));
			}
		}
		if (attributes != null && attributes.size() > 0) {
			// Template names are passed as null, so the template carries attributes only.
			templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, null, attributes);
		}
	}

	public KMIPCreateSplitKeyResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> dataObjects, int index, int size) throws KMIPException {

        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while ( index < size) {
			
			KMIPDataTypeObject o = dataObjects.get(index++);
			if (null == o) {
	            logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			
			int tag = o.getTag();
			switch (tag) {
			
			case KMIP.TAG_TEMPLATE_ATTRIBUTE: // template attribute
				if (writeValue(templateAttribute, tag)) {
					templateAttribute = new KMIPTemplateAttribute(context, o.getDataStruct(tag));
				}
				break;
				
			// Unlike the template case, this one is not gated by writeValue: every occurrence is
			// appended, so three identifier elements give a three-entry list in arrival order.
			case KMIP.TAG_UNIQUE_IDENTIFIER: // unique identifier, may repeat
				if (uniqueIdentifiers == null) {
					uniqueIdentifiers = new ArrayList<KMIPDataTextString>();
				}
				uniqueIdentifiers.add(o.getDataTextString(tag));
				break;
 
			default:
				handleUnrecognized(context, o);
				break;
			}
		}
	}
	
	/**
	 * Performs no validation, so a parsed response with no identifiers and no template is
	 * accepted.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		//Not checking Uid and attributes.
	}
	
	/**
	 * Returns null, not an empty array, when no identifier was built or parsed; otherwise an array
	 * in stored order.
	 */
	public String[] getUniqueIdentifiers() {
		
		String[] answers = null;
		if (uniqueIdentifiers != null) {
			answers = new String[uniqueIdentifiers.size()];
			for (int i = 0; i < uniqueIdentifiers.size(); i++) {
				answers[i] = uniqueIdentifiers.get(i).getValue();
			}
		}
		
		return answers;
	}
	
	public KMIPAttribute[] getAttributes() throws KMIPException {

		if (templateAttribute == null)
			return null;
		return templateAttribute.getAttributes();
	}
	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		
		ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
	    
		// Each identifier is emitted as its own element before the template attribute, keeping the
		// order in which they were added.
		if (uniqueIdentifiers != null) {
			for (int i = 0; i < uniqueIdentifiers.size(); i++) {
				o.add(uniqueIdentifiers.get(i));
			}
		}
		if (templateAttribute != null) {
			o.add(templateAttribute.getKMIPDataTypeObject());
		}
		
		return o;
	}

	@Override
	public int getOperation() {
		
	    return 40; // Create Split Key
	 }
	
	@Override
    public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("KMIPCreateResponse");
	    sb.append(" { ");
		
	    if (uniqueIdentifiers != null) {
	    	for (int i = 0; i < uniqueIdentifiers.size(); i++) {
	    		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifiers.get(i)));
			}
	    }
		if (templateAttribute != null) {
			sb.append(templateAttribute.toOnelineString());
		}
	    
		sb.append(" } ");

		return sb.toString();
	}
	
}
