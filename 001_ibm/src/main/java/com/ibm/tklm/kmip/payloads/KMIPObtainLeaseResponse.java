/*
 * Carries the server's answer to an Obtain Lease operation: the object's unique identifier, its
 * lease time and its last change date, each held as a tagged KMIP data object. One constructor
 * builds the payload from plain Java values for sending. The other fills the same fields from a
 * flat list of parsed tagged objects, sending repeated tags through writeValue and unknown tags
 * through handleUnrecognized. checkParsed then demands all three fields, so a response built with
 * a null lease time or date passes construction but fails that check. Getters unwrap the values,
 * and getKMIPDataTypeObjects returns them in a fixed order for encoding.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPObtainLeaseResponse extends KMIPResponsePayload {
	private static Logger logger = Logger.getLogger(KMIPObtainLeaseResponse.class.getName());
	private KMIPDataTextString uniqueIdentifier;
	private KMIPDataInterval leaseTime;
	private KMIPDataDateTime lastChangeDate;

	/**
	 * Only the identifier is mandatory here; a null lease time or date just leaves that field
	 * unset, which checkParsed later rejects.
	 */
	public KMIPObtainLeaseResponse(String aUniqueIdentifier, Integer aLeaseTime, Long aLastChangedDate)
			throws KMIPException {
		if (aUniqueIdentifier == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		if (aLeaseTime != null)
			leaseTime = new KMIPDataInterval(KMIP.TAG_LEASE_TIME, aLeaseTime);
		if (aLastChangedDate != null)
			lastChangeDate = new KMIPDataDateTime(KMIP.TAG_LAST_CHANGE_DATE, aLastChangedDate.longValue());
	}

	/**
	 * Reads objects from index up to but not including size, so index 2 and size 5 consume entries
	 * 2, 3 and 4; null entries are logged and skipped.
	 */
	public KMIPObtainLeaseResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index,
			int size) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while (index < size) {
			KMIPDataTypeObject o = objects.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();

			switch (tag) {
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				// On a repeated identifier, writeValue either throws, keeps the first value or
				// allows this overwrite, depending on the parse mode.
				if (writeValue(uniqueIdentifier, tag))
					this.uniqueIdentifier = o.getDataTextString(tag);
				break;
			case KMIP.TAG_LEASE_TIME:
				if (writeValue(leaseTime, tag))
					this.leaseTime = o.getDataInterval(tag);
				break;
			case KMIP.TAG_LAST_CHANGE_DATE:
				if (writeValue(lastChangeDate, tag))
					this.lastChangeDate = o.getDataDateTime(tag);
				break;
			default:
				handleUnrecognized(context, o);
				break;
			}
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (uniqueIdentifier == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		if (leaseTime == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_LEASE_TIME"));
		if (lastChangeDate == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_LAST_CHANGED_DATE"));
		}
	}

	/**
	 * Returns null when the field was never set, for example after parsing a message that lacked
	 * it.
	 */
	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getValue();
	}

	public Integer getLeaseTime() {
		if (leaseTime == null)
			return null;
		return leaseTime.getValue();
	}

	public Long getLastChangeDate() {
		if (lastChangeDate == null)
			return null;
		return lastChangeDate.getValue();
	}

	/**
	 * The order is identifier, lease time, last change date; absent fields are left out rather
	 * than added as null.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();

		if (uniqueIdentifier != null)
			o.add(uniqueIdentifier);
		if (leaseTime != null)
			o.add(leaseTime);
		if (lastChangeDate != null)
			o.add(lastChangeDate);
		return o;
	}

	public int getOperation() {
		return KMIP.OPERATION_OBTAIN_LEASE;
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPObtainLeaseResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_LEASE_TIME, leaseTime));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_LAST_CHANGE_DATE, lastChangeDate));
		sb.append(" } ");

		return sb.toString();
	}
}
