/*
 * Models the response payload of the recover operation: a single unique identifier. It is either
 * wrapped from a string for sending or filled from a slice of decoded items. checkParsed then
 * rejects a payload that ended up without it.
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
 *         Request Payload: Unique Identifier Opt M
 *         <p>
 *         Response Payload: Unique Identifier M
 *         <p>
 * 
 */
public class KMIPRecoverResponse extends KMIPResponsePayload {

	private static Logger logger = Logger
			.getLogger(KMIPRecoverResponse.class.getName());

	// response
	protected KMIPDataTextString uniqueIdentifier;

	/**
	 * @param aUniqueIdentifier
	 * @exception KMIPException
	 */
	public KMIPRecoverResponse(String aUniqueIdentifier) throws KMIPException {

		// A null argument is accepted here; the missing identifier is reported only when
		// checkParsed is called.
		if (aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(
					KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
	}

	/**
	 * Creates a Response object from the given values.
	 * 
	 * @param context
	 * @param values
	 * @param index
	 * @param length
	 * @throws KMIPException
	 */
	public KMIPRecoverResponse(ParsingContext context,
			ArrayList<KMIPDataTypeObject> values, int index, int length)
			throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		// Items from index up to but excluding length are scanned, and null entries are logged and
		// skipped.
		while (index < length) {
			KMIPDataTypeObject item = values.get(index++);

			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int objTag = item.getTag();

			switch (objTag) {
			// unique identifier
			case KMIP.TAG_UNIQUE_IDENTIFIER: {
				// The field changes only when the inherited writeValue check returns true for its
				// current value and tag.
				if (writeValue(uniqueIdentifier, objTag)) {
					uniqueIdentifier = item.getDataTextString(objTag);
				}
				break;
			}
			default: {
				// Any other tag, such as a template attribute, goes to the inherited handler for
				// unrecognised items, since this payload has no field for it.
				handleUnrecognized(context, item);
				break;
			}
			}
		}
	}

	@Override
	public void checkParsed() throws KMIPException {

		// The identifier is the one required field. Its absence raises a KMIPException with the
		// invalid-field reason.
		if (uniqueIdentifier == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
					.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER")); //$NON-NLS-1$
		}
	}

	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null) {
			return null;
		}
		return uniqueIdentifier.getValue();
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {
		// Holds at most the one identifier entry.
		ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>(2);

		if (uniqueIdentifier != null) {
			list.add(uniqueIdentifier);
		}
		return list;
	}

	@Override
	public int getOperation() {
		return KMIP.OPERATION_RECOVER;
	}

	@Override
	public String toOnelineString() {

		StringBuilder sb = new StringBuilder();

		sb.append("KMIPRecoverResponse");
		sb.append(" { ");

		// Unlike the request, this passes the identifier without the empty-string argument.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER,
				uniqueIdentifier));

		sb.append(" } ");

		return sb.toString();
	}
}
