/*
 * The value constructor wraps only the arguments that are non-null, and the decoding constructor
 * fills the same two fields from a slice of decoded fields. checkParsed demands only the Usage
 * Limits Count, so an identifier may be missing. Encoding emits only the fields that are set,
 * identifier first.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataLongInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Get Usage Allocation request (code 17): an optional unique identifier (the ID placeholder is
 * used without one) and the required Usage Limits Count.
 */
public class KMIPGetUsageAllocationRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPGetUsageAllocationRequest.class.getName());

	private KMIPDataTextString uniqueIdentifier;
	private KMIPDataLongInteger usageLimitsCount;

	/**
	 * Either argument may be null; a missing count is accepted here and is reported only when
	 * checkParsed runs.
	 */
	public KMIPGetUsageAllocationRequest(String aUniqueIdentifier, Long aUsageLimitsCount) {
		if (aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
		if (aUsageLimitsCount != null) {
			usageLimitsCount = new KMIPDataLongInteger(KMIP.TAG_USAGE_LIMITS_COUNT, aUsageLimitsCount.longValue());
		}
	}

	/**
	 * index and size bound this payload's part of v; null entries are logged and skipped, and
	 * unknown tags go to handleUnrecognized.
	 */
	public KMIPGetUsageAllocationRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException {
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
				// writeValue is handed the current value, so it decides whether a repeated
				// identifier may replace the one already stored.
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = o.getDataTextString(tag);
				}
				break;
			case KMIP.TAG_USAGE_LIMITS_COUNT:
				if (writeValue(usageLimitsCount, tag)) {
					usageLimitsCount = o.getDataLongInteger(tag);
				}
				break;
			default:
				handleUnrecognized(context, o);
			}
		}
	}

	/**
	 * Null when the request carried no identifier.
	 */
	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null) {
			return null;
		}
		return uniqueIdentifier.getValue();
	}

	/**
	 * @return the Usage Limits Count the client asks to allocate
	 */
	public Long getCurrentCount() {
		if (usageLimitsCount == null) {
			return null;
		}
		// Boxes the stored long; a null result means the field was absent, which checkParsed
		// rejects.
		return Long.valueOf(usageLimitsCount.getValue());
	}

	public void checkParsed() throws KMIPException {
		// The unique identifier is optional, so only the count is checked here.
		if (usageLimitsCount == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_USAGE_LIMITS_COUNT"));
		}
	}

	public int getOperation() {
		return KMIP.OPERATION_GET_USAGE_ALLOCATION;
	}

	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// Capacity two covers both optional fields; a request with only a count encodes to a
		// one-element list holding the count.
		ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>(2);
		if (uniqueIdentifier != null) {
			a.add(uniqueIdentifier);
		}
		if (usageLimitsCount != null) {
			a.add(usageLimitsCount);
		}
		return a;
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPGetUsageAllocationRequest");
		sb.append(" { ");
		// Absent fields are handed to the formatter as null, so the one-line text can be produced
		// before checkParsed.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_USAGE_LIMITS_COUNT, usageLimitsCount));
		sb.append(" } ");
		return sb.toString();
	}

}
