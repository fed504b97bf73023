/*
 * Represents a response whose operation is still pending, carrying the operation code, the
 * asynchronous correlation value and, when built from a batch item, that item's unique message ID.
 * It encodes no payload fields and reports the pending status as its result.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

public class KMIPPendingResponse extends KMIPResponsePayload {
	private int operation;
	private byte[] asynchronousCorrelationValue;
	private byte[] messageID;

	/**
	 * Only this constructor rejects a null correlation value; messageID stays null here and in the
	 * exception-based constructor.
	 */
	public KMIPPendingResponse(int aOperation, byte[] aAsynchronousCorrelationValue) throws KMIPException {
		if (aAsynchronousCorrelationValue == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE"));
		this.operation = aOperation;
		this.asynchronousCorrelationValue = aAsynchronousCorrelationValue;
	}

	public KMIPPendingResponse(KMIPPendingException p) {
		this.operation = p.getOperation();
		this.asynchronousCorrelationValue = p.getAsynchronousCorrelationValue();
	}

	/**
	 * Only this constructor sets messageID.
	 */
	public KMIPPendingResponse(KMIPBatchItem bi) {
		this.operation = bi.getOperation();
		this.asynchronousCorrelationValue = bi.getAsynchCorrelationValue();
		this.messageID = bi.getUniqueMessageID();
	}

	public int getOperation() {
		return this.operation;
	}

	public byte[] getAsynchronousCorrelationValue() {
		return this.asynchronousCorrelationValue;
	}

	public byte[] getUniqueMessageID() {
		return this.messageID;
	}

	/**
	 * Returns null, so KMIPPayload.toString renders this payload as an empty string.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		return null;
	}

	public int getResultStatus() {
		return KMIP.STATUS_OPERATION_PENDING;
	}

	/**
	 * Shows the operation code in hex and the correlation value as hex bytes; the message ID is
	 * not included.
	 */
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPPendingResponse");
		sb.append(" { ");
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_OPERATION"));
		sb.append(": ");
		sb.append(Utilities.intToHex(this.operation));
		sb.append(" - ");
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE"));
		sb.append(": ");
		sb.append(Utilities.byteArrayToHexString(this.asynchronousCorrelationValue));
		sb.append(" } ");

		return sb.toString();
	}
}
