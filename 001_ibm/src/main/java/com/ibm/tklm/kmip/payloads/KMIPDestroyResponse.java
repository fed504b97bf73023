/*
 * Holds the Destroy response payload, carrying the identifier of the destroyed object. It is built
 * from a string or parsed from decoded objects, and checkParsed rejects it when the identifier is
 * absent. getKMIPDataTypeObjects returns that identifier as the single child. The field is
 * protected, so subclasses can read and set it directly.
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
 * The Destroy Response contains the Unique Identifier of the Managed Cryptographic Object that was destroyed.
 */


public class KMIPDestroyResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPDestroyResponse.class.getName());

	protected KMIPDataTextString uniqueIdentifier;

	/**
	 * A null identifier leaves the field null, which checkParsed then rejects.
	 */
	public KMIPDestroyResponse(String aUniqueIdentifier) throws KMIPException {
		if (aUniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (uniqueIdentifier == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
	}


	/**
	 * Scans objects from i up to size, skipping null entries. The identifier is stored only when
	 * writeValue allows it, and other tags go to handleUnrecognized.
	 */
	public KMIPDestroyResponse(ParsingContext context,  ArrayList<KMIPDataTypeObject> objects, int i, int size)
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
	 * Returns null when no identifier is held.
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
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> children = new ArrayList<KMIPDataTypeObject>();

		// The identifier is added without a null check, so the list always has exactly one entry.
		// Run checkParsed first so that this entry is set.
		children.add(uniqueIdentifier);

		return children;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDestroyResponse");
		sb.append(" { ");
		// The identifier is appended with an extra empty-string argument.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
		sb.append(" } ");
		return sb.toString();
	}
}
