/*
 * Holds the Destroy request payload, whose only field is the identifier of the object to destroy.
 * The string constructor builds it for sending, and the parsing constructor fills it from decoded
 * objects. getKMIPDataTypeObjects returns the identifier as the sole child when it is set.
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

/**
 * The Destroy Request is used to request the server to destroy a Managed Cryptographic Object. The request 
 * contains the Unique Identifier of the Managed Cryptographic Object to be destroyed.
 */


public class KMIPDestroyRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPDestroyRequest.class.getName());

	private KMIPDataTextString uniqueIdentifier;

	/**
	 * A null identifier leaves the field null, so getKMIPDataTypeObjects returns an empty list.
	 */
	public KMIPDestroyRequest(String aUniqueIdentifier) {
		if (aUniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
	}

	/**
	 * Reads objects from index i up to size; i is a local copy. Null entries are logged and
	 * skipped, the identifier is stored only when writeValue allows it, and any other tag goes to
	 * handleUnrecognized.
	 */
	public KMIPDestroyRequest(ParsingContext context,  ArrayList<KMIPDataTypeObject> objects, int i, int size)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while (i < size) {
			KMIPDataTypeObject object = objects.get(i++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = object.getTag();
			switch (tag) {
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = object.getDataTextString(tag);
				}
				break;
			default:
				handleUnrecognized(context, object);
				break;
			}
		}
	}

	/**
	 * Returns null when no identifier was given or parsed.
	 */
	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		else
			return uniqueIdentifier.getValue();
	}


	@Override
	public int getOperation() {
		return KMIP.OPERATION_DESTROY;
	}


	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// Capacity of one matches the single possible child.
		ArrayList<KMIPDataTypeObject> children = new ArrayList<KMIPDataTypeObject>(1);
		if (uniqueIdentifier != null) {
			children.add(uniqueIdentifier);
		}
		return children;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDestroyRequest");
		sb.append(" { ");
		// The identifier is appended with an extra empty-string argument, whether or not it is
		// set.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
		sb.append(" } ");
		return sb.toString();
	}

}
