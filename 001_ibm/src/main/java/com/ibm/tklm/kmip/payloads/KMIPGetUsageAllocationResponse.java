/*
 * Carries the Get Usage Allocation response in both directions. The value constructor rejects a
 * null identifier at once, while the decoding constructor stores whatever the slice holds and
 * leaves the presence check to checkParsed. Encoding always emits exactly one field.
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
 * Get Usage Allocation response payload (code 17): the required unique identifier.
 */
public class KMIPGetUsageAllocationResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPGetUsageAllocationResponse.class.getName());

	private KMIPDataTextString uniqueIdentifier;

	/**
	 * Failing here keeps an instance built for sending from ever lacking the required identifier.
	 */
	public KMIPGetUsageAllocationResponse(String aUniqueIdentifier) throws KMIPException {
		if (aUniqueIdentifier == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
		uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
	}

	/**
	 * Decoding does not throw for a missing identifier; call checkParsed afterwards to enforce it.
	 */
	public KMIPGetUsageAllocationResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		while (index < size) {
			KMIPDataTypeObject o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			switch (tag) {
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				// A repeated identifier replaces the stored one only when writeValue allows it.
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = o.getDataTextString(tag);
				}
				break;
			default:
				// Any tag other than the unique identifier is handed to handleUnrecognized.
				handleUnrecognized(context, o);
			}
		}
	}

	/**
	 * Null when a decoded payload had no identifier.
	 */
	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null) {
			return null;
		}
		return uniqueIdentifier.getValue();
	}

	public void checkParsed() throws KMIPException {
		if (uniqueIdentifier == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
	}

	public int getOperation() {
		return KMIP.OPERATION_GET_USAGE_ALLOCATION;
	}

	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		// The identifier is added as it is, so a decoded instance should pass checkParsed first or
		// a null entry goes into the list.
		ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>(1);
		a.add(uniqueIdentifier);
		return a;
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPGetUsageAllocationResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
		sb.append(" } ");
		return sb.toString();
	}

}
