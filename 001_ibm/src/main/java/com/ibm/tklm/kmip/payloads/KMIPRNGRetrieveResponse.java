/*
 * Carries the random bytes of an RNG Retrieve response as one octet string under numeric tag
 * 4325570. The byte-array constructor requires non-null data. The parsing constructor fills the
 * field from a flat list between index and size and passes other tags to handleUnrecognized.
 * getKMIPDataTypeObjects and getData expose the field, returning an empty list or null when it is
 * absent.
 */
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
 * Response for RNG Retrieve operation
 */
public class KMIPRNGRetrieveResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPRNGRetrieveResponse.class.getName());

	protected KMIPDataOctetString dataBytes;

	/**
	 * Use for sending the response
	 * @param data
	 */
	public KMIPRNGRetrieveResponse(byte[] data) {
		// A null array is logged at debug level and then thrown as a NullPointerException, so a
		// response built this way always carries the field. An empty array is accepted.
		if (data == null) {
			RuntimeException re = new NullPointerException("need data");
			logger.debug(re);
			throw re;
		}
		// This tag must match the case label in the parsing switch and the tag used in
		// toOnelineString so that built and parsed responses line up.
		this.dataBytes = new KMIPDataOctetString(4325570, data);
	}

	/**
	 * Use for parsing
	 * @param context
	 * @param objects
	 * @param index
	 * @param size
	 * @throws KMIPException
	 */
	public KMIPRNGRetrieveResponse(ParsingContext context,
			ArrayList<KMIPDataTypeObject> objects, int index, int size)
					throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(),
				this.isRequest()));

		while (index < size) {
			KMIPDataTypeObject object = objects.get(index++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = object.getTag();

			switch (tag) {
			case 4325570:
				// writeValue decides whether a repeated tag may replace bytes already stored.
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

		if (this.dataBytes != null) {
			result.add(this.dataBytes);
		}
		return result;
	}

	@Override
	public int getOperation() {
		// The request also returns code 37, so both sides of this exchange report the same
		// operation.
		return 37;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPRNGRetrieveResponse");
		sb.append(" { ");

		if (this.dataBytes != null) {
			sb.append(Utilities.getVariableValueAsString(
					4325570, this.dataBytes));
		}
		sb.append(" } ");
		return sb.toString();
	}

	/**
	 * Gets the data bytes, returns null if not set
	 * @return byte[]
	 */
	public byte[] getData() {
		// null is returned only when a parsed response lacked the tag, because the sending
		// constructor rejects null data.
		byte[] answer = null;
		if (this.dataBytes != null) {
			answer = this.dataBytes.getValue();
		}
		return answer;
	}
}
