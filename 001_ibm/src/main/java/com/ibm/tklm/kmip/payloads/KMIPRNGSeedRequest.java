package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Request for RNG Seed operation
 */
public class KMIPRNGSeedRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPRNGSeedRequest.class.getName());

	protected KMIPDataOctetString dataBytes;

	/**
	 * Use for sending the request
	 * @param data byte[] of data to use as the seed
	 */
	public KMIPRNGSeedRequest(byte[] data) {
		// A seed is required; null fails right away with a NullPointerException, which is logged
		// before it is thrown.
		if (data == null) {
			RuntimeException re = new NullPointerException("need data");
			logger.debug(re);
			throw re;
		}
		// Uses the same tag as the retrieve response's data field.
		this.dataBytes = new KMIPDataOctetString(4325570, data);
	}

	/**
	 * Use for parsing the request
	 * @param context
	 * @param objects
	 * @param index
	 * @param size
	 * @throws KMIPException
	 */
	public KMIPRNGSeedRequest(ParsingContext context,
			ArrayList<KMIPDataTypeObject> objects, int index, int size)
					throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(),
				this.isRequest()));

		// Only the data tag is recognised; other tags go to handleUnrecognized and null entries
		// are skipped.
		while (index < size) {
			KMIPDataTypeObject object = objects.get(index++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = object.getTag();

			switch (tag) {
			case 4325570:
				// writeValue decides whether a repeated seed replaces the first one.
				if (writeValue(this.dataBytes, tag)) {
					this.dataBytes = object.getDataOctetString(tag);
				}
				break;
			default:
				this.handleUnrecognized(context, object);
				break;
			}
		}
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();

		// A parsed request may lack the seed, so it is emitted only when present.
		if (this.dataBytes != null) {
			result.add(this.dataBytes);
		}
		return result;
	}

	@Override
	public int getOperation() {
		return 38;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPRNGSeedRequest");
		sb.append(" { ");

		if (this.dataBytes != null) {
			sb.append(Utilities.getVariableValueAsString(
					4325570, this.dataBytes));
		}
		sb.append(" } ");
		return sb.toString();
	}

	/**
	 * Get's the data bytes to be sent, returns null if not set
	 * @return byte[]
	 */
	public byte[] getData() {
		// Null is returned when no seed was parsed.
		byte[] answer = null;
		if (this.dataBytes != null) {
			answer = this.dataBytes.getValue();
		}
		return answer;
	}
}
