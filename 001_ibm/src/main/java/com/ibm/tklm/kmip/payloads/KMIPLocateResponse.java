/*
 * Holds the response payload of the locate operation: a list of unique identifiers, possibly none.
 * The list is built from a String array or parsed from decoded data objects. Either way the field
 * is null or a non-empty array, never empty. getUniqueIdentifiers and getKMIPDataTypeObjects
 * convert it back to plain strings or data objects, and toOnelineString depends on the non-empty
 * rule.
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

public class KMIPLocateResponse extends KMIPResponsePayload {
	
	private static Logger logger = Logger.getLogger( KMIPLocateResponse.class.getName() );

	protected KMIPDataTextString[] uniqueIdentifiers;


	/**
	 * A null or empty array leaves uniqueIdentifiers null. Every element is wrapped as given, in
	 * order.
	 */
	public KMIPLocateResponse( String [] uuids) {
		if (uuids != null && uuids.length > 0) {
		    int size = uuids.length;
			this.uniqueIdentifiers = new KMIPDataTextString[size];
			for (int i=0; i < uuids.length; i++) {
				this.uniqueIdentifiers[i] = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, uuids[i]);
			}
		}
	}

	/**
	 * Reads dataObjects from index up to size. Null entries are logged and skipped, and other tags
	 * go to handleUnrecognized.
	 */
	public KMIPLocateResponse( ParsingContext context,
			ArrayList<KMIPDataTypeObject> dataObjects, 
			int index,
			int size
			) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		ArrayList<KMIPDataTextString> identifiers = null;
		while (index < size) {
			KMIPDataTypeObject object = dataObjects.get(index++);
		    if (object == null) {
		    	logger.debug(KMIPText.getParsedObjectIsNullText());
		    } else {
			    int tag = object.getTag();
			    switch(tag) {
			    // Identifiers may repeat; every occurrence is kept in arrival order.
			    case KMIP.TAG_UNIQUE_IDENTIFIER: // Unique Identifier
			    	if (identifiers == null) {
			    		identifiers = new ArrayList<KMIPDataTextString>();
			    	}
			    	identifiers.add(object.getDataTextString(tag));
			    	break;
			    default:
			    	handleUnrecognized(context, object);
			    }
		    }
		}
		// An empty collection leaves the field null, matching the array constructor.
		if (identifiers != null && identifiers.size() > 0) {
			this.uniqueIdentifiers = new KMIPDataTextString[identifiers.size()];
			for (int i = 0; i < this.uniqueIdentifiers.length; i++) {
				this.uniqueIdentifiers[i] = identifiers.get(i);
			}
		}
	}

	/**
	 * Builds a new String array on each call. Slots whose wrapper is null stay null, and no
	 * identifiers gives null rather than an empty array.
	 */
	public String[] getUniqueIdentifiers() {
		String[] uuids = null;
		if (this.uniqueIdentifiers == null || uniqueIdentifiers.length == 0) {
			uuids = null;
		} else {
			uuids = new String[this.uniqueIdentifiers.length];
			for (int i = 0; i < this.uniqueIdentifiers.length; i++) {
				if (this.uniqueIdentifiers[i] != null) {
					uuids[i] = this.uniqueIdentifiers[i].getValue();
				}
			}
		}
		return uuids;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		if (this.uniqueIdentifiers == null) {
			return new ArrayList<KMIPDataTypeObject>(0);
		}
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>(this.uniqueIdentifiers.length);
		for (int i = 0; i < this.uniqueIdentifiers.length; i++) {
			result.add(this.uniqueIdentifiers[i]);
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
		sb.append("KMIPLocateResponse");
		sb.append(" { ");
		if (this.uniqueIdentifiers == null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, null, ""));	
		} else {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifiers[0], ""));
			for (int i = 1; i < uniqueIdentifiers.length; i++) {
				sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifiers[i]));
			}
		}
		sb.append(" } ");
		return sb.toString();
	}

}
