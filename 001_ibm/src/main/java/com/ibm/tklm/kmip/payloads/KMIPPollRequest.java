/*
 * Request payload for the Poll operation, holding a single asynchronous correlation value as a
 * tagged octet string. It can be built from raw bytes or parsed from tagged objects, and
 * checkParsed requires the value to be present.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPPollRequest extends KMIPRequestPayload {
	private static Logger logger = Logger
			.getLogger(KMIPPollRequest.class.getName());
	protected KMIPDataOctetString asynchCorrelationValue;

	/**
	 * A null argument leaves the field unset, which checkParsed rejects.
	 */
	public KMIPPollRequest(byte[] aAsynchCorrelationValue) {
		if (aAsynchCorrelationValue != null)
			this.asynchCorrelationValue = new KMIPDataOctetString(KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE,
					aAsynchCorrelationValue);
	}

	/**
	 * Only the correlation value tag is accepted; a repeat of it goes through writeValue, and any
	 * other tag goes through handleUnrecognized.
	 */
	public KMIPPollRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while (index < size) {
			KMIPDataTypeObject o = objects.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();

			switch (tag) {
			case KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE:
				if (writeValue(this.asynchCorrelationValue, tag))
					this.asynchCorrelationValue = o
							.getDataOctetString(tag);
				break;
			default:
				handleUnrecognized(context, o);
				break;
			}
		}
	}

	/**
	 * The value is logged as hex only after the null check, because the log line dereferences it.
	 */
	public void checkParsed() throws KMIPException {
		if (this.asynchCorrelationValue == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE"));
		}
		logger.debug(
				KMIPText.getFieldName("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE") + ": " +
						Utilities.byteArrayToHexString(this.asynchCorrelationValue.getValue()));
	}

	/**
	 * Returns the raw bytes, or null if none were given or parsed.
	 */
	public byte[] getAsynchronousCorrelationValue() {
		if (this.asynchCorrelationValue == null) {
			return null;
		}
		return this.asynchCorrelationValue.getValue();
	}

	/**
	 * Returns a one-element list when the value is set and an empty list otherwise, never null.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();

		if (this.asynchCorrelationValue != null) {
			o.add(this.asynchCorrelationValue);
		}
		return o;
	}

	public int getOperation() {
		return KMIP.OPERATION_POLL;
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPPollRequest");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE,
				this.asynchCorrelationValue, ""));
		sb.append(" } ");

		return sb.toString();
	}
}
