/*
 * Holds the request payload of the locate operation: an optional maximum item count, storage
 * status mask and any number of attributes. The payload is built from plain values for sending, or
 * parsed from decoded data objects. In the parsed case, attributes are turned into KMIPAttribute
 * objects by an attribute parser obtained from KMIPConfig. checkParsed passes validation on to
 * each attribute. getKMIPDataTypeObjects and toOnelineString walk the same fields in the same
 * order: maximum items, mask, then attributes.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPLocateRequest extends KMIPRequestPayload {
	
	private static Logger logger = Logger.getLogger( KMIPLocateRequest.class.getName() );

	protected KMIPDataInteger maximumItems;
	protected KMIPDataInteger storageStatusMask;
	protected KMIPAttribute[] attributes;

	/**
	 * The attribute array is stored as the same array object, not copied, so later changes by the
	 * caller show through. An empty array is kept as empty, whereas the parse path leaves
	 * attributes null when none arrive.
	 */
	public KMIPLocateRequest( Integer aMaximumItems, Integer aStorageStatusMask, KMIPAttribute[] aAttributes) {
		if ( aAttributes != null) {
			attributes = aAttributes;
		} 
		if (aStorageStatusMask != null) {
			this.storageStatusMask = new KMIPDataInteger(KMIP.TAG_STORAGE_STATUS_MASK, aStorageStatusMask);
		}
		if (aMaximumItems != null) {
			this.maximumItems = new KMIPDataInteger(KMIP.TAG_MAXIMUM_ITEMS, aMaximumItems);
		}
	}

	/**
	 * Reads dataObjects from index up to size. Null entries are logged and skipped, and unknown
	 * tags go to handleUnrecognized.
	 */
	public KMIPLocateRequest( ParsingContext context,
			ArrayList<KMIPDataTypeObject> dataObjects, 
			int index,
			int size
			) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// The list and the parser are created only when the first Attribute tag appears, so a
		// request with no attributes never asks KMIPConfig for a parser.
		ArrayList<KMIPAttribute> attributeList = null;
		KMIPAttributeParser p = null;
		while(index < size) {
			KMIPDataTypeObject object = dataObjects.get(index++);
		    if (object == null) {
		    	logger.debug(KMIPText.getParsedObjectIsNullText());
		    } else {
			    int tag = object.getTag();
			    switch(tag) {
			    case KMIP.TAG_MAXIMUM_ITEMS: // Maximum Items
			    	if (writeValue(maximumItems, tag)) {
			    		this.maximumItems = object.getDataInteger(tag);
			        }
			        break;
			    case KMIP.TAG_STORAGE_STATUS_MASK: // Storage Status Mask
			    	if (writeValue(storageStatusMask, tag)) {
			    		this.storageStatusMask = object.getDataInteger(tag);
			    	}
			    	break;
			    // Unlike the other tags, Attribute may repeat. Each occurrence is parsed and
			    // appended in arrival order, with no writeValue check.
			    case KMIP.TAG_ATTRIBUTE: // Attribute
			    	if (attributeList == null) {
			    		attributeList = new ArrayList<KMIPAttribute>();
			    		p = KMIPConfig.getInstance().getAttributeParser(context);
			    	}
		    		attributeList.add(p.parseAttribute(context, object.getDataStruct(tag)));
			    	break;
			    default:
			    	handleUnrecognized(context, object);
			    }
		    }
		}
		// Copies the list into an array in the same order; for example, three Attribute entries
		// give an array of length 3. With no Attribute entries, attributes stays null.
		if (attributeList != null && attributeList.size() > 0) {
			attributes = new KMIPAttribute[attributeList.size()];
			for (int i = 0; i < attributes.length; i++) {
				attributes[i] = attributeList.get(i);
			}
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (attributes != null && attributes.length > 0) {
			for ( int i = 0; i < attributes.length; i++) {
				KMIPAttribute attr = attributes[i];
				if ( attr != null) {
					attr.checkParsed();
				}
			}
		}
	}

	/**
	 * Returns null when the field was never set.
	 */
	public Integer getMaximumItems() {
		if (maximumItems == null) {
			return null;
		}
		return maximumItems.getValue();
	}

	public Integer getStorageStatusMask() {
		if (storageStatusMask == null) {
			return null;
		}
		return storageStatusMask.getValue();
	}

	public KMIPAttribute[] getAttributes() {
		return this.attributes;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
		if (this.maximumItems != null) {
			result.add(this.maximumItems);
		}
		if (this.storageStatusMask != null) {
			result.add(this.storageStatusMask);
		}
		if (this.attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
			    result.add(attributes[i].getAttributeStruct());
			}
		}	
		return result;
	}

	@Override
	public int getOperation() {
		return KMIP.OPERATION_LOCATE;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPLocateRequest");
		sb.append(" { ");
		if (maximumItems != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_MAXIMUM_ITEMS, maximumItems, ""));	
		}
		if (storageStatusMask != null) {
			if (maximumItems == null) {
			    sb.append(Utilities.getVariableValueAsString(KMIP.TAG_STORAGE_STATUS_MASK, storageStatusMask, ""));
			} else {
			    sb.append(Utilities.getVariableValueAsString(KMIP.TAG_STORAGE_STATUS_MASK, storageStatusMask));
			}
		}
		if (attributes == null) {
			sb.append(" ");
			// With no attributes, a message text looked up under the key KMIPLocateRequest.6 is
			// printed instead.
			sb.append(Messages.getString("KMIPLocateRequest.6"));
		} else {
			for (int i = 0; i < attributes.length; i++) {
			    try{
			    	if (i == 0 && maximumItems == null) {
			    		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, attributes[i].getAttributeStruct(), ""));
			    	} else {
			    		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, attributes[i].getAttributeStruct()));
			    	}	
			    }catch (Exception e) {
					sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, null));
				}
			}
		}
		sb.append(" } ");
		return sb.toString();
	}

}
