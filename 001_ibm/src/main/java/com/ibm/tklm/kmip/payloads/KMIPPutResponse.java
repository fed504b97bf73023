/*
 * Builds or parses the payload of a Put response, whose one field is a unique identifier held as a
 * text string. One constructor wraps an identifier supplied by the caller. The other walks a flat
 * list of parsed objects between index and size, stores the identifier and passes every other tag
 * to handleUnrecognized. checkParsed then rejects a payload that has no identifier, and
 * getKMIPDataTypeObjects and toOnelineString turn the field back into objects or log text.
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
 * Response for Put operation
 */
public class KMIPPutResponse extends KMIPResponsePayload {
	private static Logger logger = Logger.getLogger(KMIPPutResponse.class.getName());

	// REQUIRED VALUES
	protected KMIPDataTextString uniqueIdentifier;

	public KMIPPutResponse(String aUniqueIdentifier) throws KMIPException {

		// A null argument leaves the field null, so checkParsed would throw on this instance and
		// getUniqueIdentifier returns null.
		if (aUniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(
					KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
	}

	public KMIPPutResponse(ParsingContext context,
			ArrayList<KMIPDataTypeObject> objects, int index, int size)
					throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(
				this.getOperation(), this.isRequest()));

		// index is a local copy, so advancing it here does not move the caller's position. Entries
		// from index up to size minus one are read; for example, index 2 and size 5 read entries
		// 2, 3 and 4.
		while (index < size) {
			KMIPDataTypeObject object = objects.get(index++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = object.getTag();

			switch (tag) {
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				// The parsed value is stored only when writeValue, inherited from the base class,
				// returns true for the current field and this tag.
				if (writeValue(this.uniqueIdentifier, tag)) {
					this.uniqueIdentifier = object.getDataTextString(tag);
				}
				break;
			default:
				this.handleUnrecognized(context, object);
				break;
			}
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (this.uniqueIdentifier == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
	}

	public String getUniqueIdentifier() {
		if (this.uniqueIdentifier == null) {
			return null;
		}
		return this.uniqueIdentifier.getValue();
	}

	@Override
	public int getOperation() {
		return KMIP.OPERATION_PUT;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
		// The identifier is added without a null check, so the list always has exactly one entry.
		result.add(this.uniqueIdentifier);
		return result;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPPutResponse");
		sb.append(" { ");

		sb.append(Utilities.getVariableValueAsString(
				KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier, ""));

		sb.append(" } ");
		return sb.toString();
	}
}
