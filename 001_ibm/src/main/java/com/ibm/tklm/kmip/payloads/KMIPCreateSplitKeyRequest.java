/*
 * Models the Create Split Key request payload (operation code 40) in two directions. The first
 * constructor wraps plain Java values in tagged KMIP data objects for sending. The second walks a
 * parsed list of tagged objects and assigns each one to its matching field. checkParsed rejects a
 * parsed payload that has no object type or no template attribute, and passes any attributes to
 * Utilities.checkAttributes. getKMIPDataTypeObjects turns the fields back into an ordered list for
 * encoding, and toOnelineString renders them for logging.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCreateSplitKeyRequest extends KMIPRequestPayload {
	
    private static Logger logger = Logger.getLogger(com.ibm.tklm.kmip.payloads.KMIPCreateSplitKeyRequest.class.getName());
	
	protected KMIPDataEnumeration objectType; //required
	
	protected KMIPDataTextString uniqueIdentifier; //optional
	protected KMIPDataInteger splitKeyPartCount; //required
	protected KMIPDataInteger splitKeyThresholdCount; //required

	protected KMIPDataEnumeration splitKeyMethodType; //required
	
	protected KMIPDataInteger primeFieldSize; //conditionally required

	/**
	 * Holds both the template names and the attributes; the building constructor leaves it null
	 * only when both arrays are null.
	 */
	protected KMIPTemplateAttribute templateAttribute;

	//for building the payload
	public KMIPCreateSplitKeyRequest(Integer aObjectType, 
			String aUniqueIdentifier,
			Integer aSplitKeyPartCount, 
			Integer aSplitKeyThresholdCount,
			Integer aSplitKeyMethodType, 
			Integer aPrimeFieldSize, 
			Name[] templates, KMIPAttribute[] attributes) {
		
		// Every argument is optional here: a null leaves its field null, and nothing is checked at
		// build time, so fields marked required can still be absent.
		if (aObjectType != null) {
			objectType = new KMIPDataEnumeration(KMIP.TAG_OBJECT_TYPE, aObjectType);
		}
		
		if (aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
		
		if (aSplitKeyMethodType != null) {
			splitKeyMethodType = new KMIPDataEnumeration(KMIP.TAG_SPLIT_KEY_METHOD, aSplitKeyMethodType);
		}
		
		if (aSplitKeyPartCount != null) {
			splitKeyPartCount = new KMIPDataInteger(KMIP.TAG_SPLIT_KEY_PARTS, aSplitKeyPartCount);
		}
		
		if (aSplitKeyThresholdCount != null) {
			splitKeyThresholdCount = new KMIPDataInteger(KMIP.TAG_SPLIT_KEY_THRESHOLD, aSplitKeyThresholdCount);
		}
		
		if (aPrimeFieldSize != null) {
			// Prime field size is stored, emitted and parsed back under tag 4325474.
			primeFieldSize = new KMIPDataInteger(KMIP.TAG_PRIME_FIELD_SIZE, aPrimeFieldSize);
		}
				
		// A template attribute is created when either array is non-null. Names with null
		// attributes, or the reverse, still yield one, and KMIPTemplateAttribute receives the null
		// side as given.
		if (templates != null || attributes != null) {
			templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, templates, attributes);
		}
	}

	/**
	 * Consumes dataObjects from index up to, but not including, size; index is a local copy, so
	 * the caller's position is not advanced. Null entries are logged and skipped.
	 */
	public KMIPCreateSplitKeyRequest(ParsingContext context,
			ArrayList<KMIPDataTypeObject> dataObjects, int index, int size) throws KMIPException {
		
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while ( index < size) {
			
			KMIPDataTypeObject o = dataObjects.get(index++);
			if (null == o) {
	            logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			
			// Dispatches on the tag; for each known tag the field is assigned only when
			// writeValue, given the field's current value and the tag, returns true. Every other
			// tag goes to handleUnrecognized.
			int tag = o.getTag();
			switch (tag) {
			case KMIP.TAG_OBJECT_TYPE: // object type
				if (writeValue(objectType, tag)) {
					objectType = o.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_UNIQUE_IDENTIFIER: // unique identifier
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = o.getDataTextString(tag);
				}
				break;
			case KMIP.TAG_SPLIT_KEY_METHOD: // split key method
				if (writeValue(splitKeyMethodType, tag)) {
					splitKeyMethodType = o.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_SPLIT_KEY_PARTS: // split key parts
				if (writeValue(splitKeyPartCount, tag)) {
					splitKeyPartCount = o.getDataInteger(tag);
				}
				break;
			case KMIP.TAG_SPLIT_KEY_THRESHOLD: // split key threshold
				if (writeValue(splitKeyThresholdCount, tag)) {
					splitKeyThresholdCount = o.getDataInteger(tag);
				}
				break;
			case KMIP.TAG_TEMPLATE_ATTRIBUTE: // template attribute
				if (writeValue(templateAttribute, tag)) {
					// The template attribute is rebuilt from its struct using the same parsing
					// context as this payload.
					templateAttribute = new KMIPTemplateAttribute(context, o.getDataStruct(tag));
				}
				break;
			case KMIP.TAG_PRIME_FIELD_SIZE: // prime field size
				if (writeValue(primeFieldSize, tag)) {
					primeFieldSize = o.getDataInteger(tag);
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
		
		// Only object type and template attribute are checked here; the counts, method and prime
		// field size are not examined.
		if (objectType == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE"));
		}
		
		if (templateAttribute == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_TEMPLATE_ATTRIBUTE"));
		}
		
		// Attributes are validated against this operation and the request direction; a template
		// whose getAttributes returns null skips that check.
		KMIPAttribute[] attributes = templateAttribute.getAttributes(); 
		if (attributes != null) {
			Utilities.checkAttributes(getOperation(), isRequest(), attributes);
		}
	}
	
	//Getters
	
	public Integer getObjectType() { //required
		// Returns null when no object type was built or parsed.
		if (objectType == null)
			return null;
		return objectType.getValue();
	}
	
	/**
	 * Both template getters return null when no template attribute is held, so callers must handle
	 * that as well as whatever the template itself returns.
	 */
	public Name[] getTemplateNames() throws KMIPException {
		
		if (templateAttribute != null) {
			return templateAttribute.getTemplateNames();
		}
		return null;
	}
	
	public KMIPAttribute[] getAttributes() throws KMIPException {
		
		if (templateAttribute != null) {
			return templateAttribute.getAttributes();
		}
		return null;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		
		// Output order is object type, the optional unique identifier, part count, threshold,
		// method, the optional prime field size, then the template attribute.
		ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
	    
		o.add(objectType);
		
		if (uniqueIdentifier != null) {
			o.add(uniqueIdentifier);
		}
		o.add(splitKeyPartCount);
		o.add(splitKeyThresholdCount); 

		o.add(splitKeyMethodType); 
		if (primeFieldSize != null) {
			o.add(primeFieldSize);
		}
		
		// With no template attribute held, an empty struct under the template attribute tag is
		// emitted in its place, so the encoded list ends with that element in both branches.
		if (templateAttribute == null) {
			o.add(new KMIPDataStruct(KMIP.TAG_TEMPLATE_ATTRIBUTE, null, null));
		} else {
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
		
		sb.append("KMIPCreateSplitKeyRequest");
	    sb.append(" { ");
		
		// Object type, part count and threshold are appended unconditionally with an empty string
		// as the third argument; the remaining fields are appended only when present.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_OBJECT_TYPE, objectType, ""));
		if (uniqueIdentifier != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
		}
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_SPLIT_KEY_PARTS, splitKeyPartCount, ""));
		
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_SPLIT_KEY_THRESHOLD, splitKeyThresholdCount, ""));
		if (splitKeyMethodType != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_SPLIT_KEY_METHOD, splitKeyMethodType, ""));
		}
		if (primeFieldSize != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PRIME_FIELD_SIZE, primeFieldSize, ""));
		}
		
		if (templateAttribute != null) {
			sb.append(templateAttribute.toOnelineString());
		}
		
		sb.append(" } ");

		return sb.toString();
	}
	
}
