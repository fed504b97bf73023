package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataLongInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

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

	public KMIPGetUsageAllocationRequest(String aUniqueIdentifier, Long aUsageLimitsCount) {
		if (aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(0x420094, aUniqueIdentifier);
		}
		if (aUsageLimitsCount != null) {
			usageLimitsCount = new KMIPDataLongInteger(0x420096, aUsageLimitsCount.longValue());
		}
	}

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
			case 0x420094: // Unique Identifier
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = o.getDataTextString(tag);
				}
				break;
			case 0x420096: // Usage Limits Count
				if (writeValue(usageLimitsCount, tag)) {
					usageLimitsCount = o.getDataLongInteger(tag);
				}
				break;
			default:
				handleUnrecognized(context, o);
			}
		}
	}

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
		return Long.valueOf(usageLimitsCount.getValue());
	}

	public void checkParsed() throws KMIPException {
		if (usageLimitsCount == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_USAGE_LIMITS_COUNT"));
		}
	}

	public int getOperation() {
		return 17; // Get Usage Allocation
	}

	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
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
		sb.append(Utilities.getVariableValueAsString(0x420094, uniqueIdentifier, ""));
		sb.append(Utilities.getVariableValueAsString(0x420096, usageLimitsCount));
		sb.append(" } ");
		return sb.toString();
	}

}
