/*
 * Holds the response payload of the join/split key operation: an optional object type, unique
 * identifier and template-attribute. Instances are built from plain values when a response is
 * sent, or from a run of decoded data objects when one is received. getKMIPDataTypeObjects turns
 * whichever fields are set back into data objects, and the getters unwrap them into plain Java
 * values. Fields that were never set stay null throughout, and each method checks for that.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPJoinSplitKeyResponse extends KMIPResponsePayload {
	
	private static Logger logger = Logger.getLogger( KMIPJoinSplitKeyResponse.class.getName() );
	
	protected KMIPDataEnumeration objectType;
	protected KMIPDataTextString uniqueIdentifier;
	protected KMIPTemplateAttribute templateAttribute;
	
	/**
	 * Each null argument leaves its field unset. A null or empty attribute list creates no
	 * template attribute, so getAttributes later returns null rather than an empty array.
	 */
	public KMIPJoinSplitKeyResponse( Integer aObjectType,
			String aUniqueIdentifier,
			ArrayList<KMIPAttribute> attributes
			) throws KMIPException {
		if (aObjectType != null) {
			objectType = new KMIPDataEnumeration(KMIP.TAG_OBJECT_TYPE, aObjectType);
		}
		if (aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
		if (attributes != null && attributes.size() > 0) {
			templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, null, attributes);
		}
	}

	/**
	 * Reads dataObjects from index up to, but not including, size. index is a local copy, so the
	 * caller's position does not move. Null entries are logged and skipped, and tags other than
	 * the three known ones go to handleUnrecognized.
	 */
	public KMIPJoinSplitKeyResponse( ParsingContext context, 
			ArrayList<KMIPDataTypeObject> dataObjects,
			int index, int size) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while (index < size) {
			KMIPDataTypeObject object = dataObjects.get(index++);
		    if (object == null) {
		    	logger.debug(KMIPText.getParsedObjectIsNullText());
		    } else {
			    int tag = object.getTag();
			    switch(tag) {
			    case KMIP.TAG_OBJECT_TYPE: // Object Type
			    	// A field is replaced only when writeValue returns true for its current value
			    	// and tag, so what happens on a repeated tag is decided there.
			    	if (writeValue(objectType, tag)) {
			    		objectType = object.getDataEnum(tag);
			    	}
			    	break;
			    case KMIP.TAG_UNIQUE_IDENTIFIER: // Unique Identifier
			    	if (writeValue(uniqueIdentifier, tag)) {
			    		this.uniqueIdentifier = object.getDataTextString(tag);
			    	}
			    	break;
			    case KMIP.TAG_TEMPLATE_ATTRIBUTE: // Template-Attribute
			    	if (writeValue(templateAttribute, tag)) {
			    		this.templateAttribute = new KMIPTemplateAttribute(context, object.getDataStruct(tag));	
			    	}
			    	break;
			    default:
			    	handleUnrecognized(context, object);
			    }
		    }
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
	}

	/**
	 * Returns null when no identifier was set or parsed.
	 */
	public String getUniqueIdentifier() {
		String answer = null;
		if (this.uniqueIdentifier != null) {
			answer = this.uniqueIdentifier.getValue();
		}
		return answer;
	}

	/**
	 * Returns null, not an empty array, when there is no template attribute.
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
	    if (this.templateAttribute == null) {
	    	return null;
	    }
		return this.templateAttribute.getAttributes();
	}
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
		if (objectType != null) {
			result.add(objectType);
		}
		if (uniqueIdentifier != null) {
			result.add(uniqueIdentifier);
		}
		if (templateAttribute != null) {
			result.add(this.templateAttribute.getKMIPDataTypeObject());
		}
		return result;
	}

	@Override
	public int getOperation() {
		// The operation code is the literal 40 rather than a named KMIP constant.
		return 40;
	}
	
	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPJoinSplitKeyResponse");
		sb.append(" { ");
		if (uniqueIdentifier != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
		}
		if (this.templateAttribute != null) {
			sb.append(this.templateAttribute.toOnelineString());
		}
		sb.append(" } ");
		return sb.toString();
	}

}
