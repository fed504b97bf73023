/*
 * Models the request payload of the recover operation, whose only field is an optional unique
 * identifier. It is built either from a string or by scanning a slice of decoded items.
 * getKMIPDataTypeObjects then returns the identifier, if any, for encoding.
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

public class KMIPRecoverRequest extends KMIPRequestPayload {
	private static Logger logger = Logger
			.getLogger(KMIPRecoverRequest.class.getName());

	// request
	private KMIPDataTextString uniqueIdentifier;

	/**
	 * @param uuid
	 */
	public KMIPRecoverRequest(String uuid) {
		// A null uuid leaves the field null, so the encoded list is empty.
		if (uuid != null) {
			uniqueIdentifier = new KMIPDataTextString(
					KMIP.TAG_UNIQUE_IDENTIFIER, uuid);
		}
	}

	/**
	 * Creates a Recover Request object from the given values.
	 * 
	 * @param context
	 * @param values
	 * @param index
	 * @param length
	 */
	public KMIPRecoverRequest(ParsingContext context,
			ArrayList<KMIPDataTypeObject> values, int index, int length)
			throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// Reads items from index up to but excluding length; null entries are logged and skipped.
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
				// The identifier is replaced only when the inherited writeValue check allows it.
				if (writeValue(this.uniqueIdentifier, objTag)) {
					this.uniqueIdentifier = item.getDataTextString(objTag);
				}
				break;
			}
			default: {
				// Every tag other than the identifier goes to the inherited handler for
				// unrecognised items.
				handleUnrecognized(context, item);
				break;
			}
			}
		}
	}

	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getValue();
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {

		// A capacity of 1 matches the single possible field.
		ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>(1);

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

		sb.append("KMIPRecoverRequest");
		sb.append(" { ");

		// The empty string is passed to the three-argument overload for the identifier, as in the
		// other request payloads here.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER,
				uniqueIdentifier, ""));

		sb.append(" } ");

		return sb.toString();
	}
}
