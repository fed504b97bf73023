/*
 * Carries the requested length for an RNG Retrieve request as a single integer under numeric tag
 * 4325572. The int constructor sets the length directly. The parsing constructor reads it from a
 * flat object list and passes other tags to handleUnrecognized. getDataBytes reports the length,
 * or -1 when it is absent, and getOperation returns code 37, the same code the matching response
 * returns.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Request for RNG Retrieve operation
 */
public class KMIPRNGRetrieveRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPRNGRetrieveRequest.class.getName());

	protected KMIPDataInteger dataLength;

	/**
	 * Use for sending the request
	 * @param length
	 */
	public KMIPRNGRetrieveRequest(int length) {
		// This tag literal must stay equal to the case label in the parsing switch. Otherwise a
		// built request, once encoded and parsed, would have its length routed to
		// handleUnrecognized.
		this.dataLength = new KMIPDataInteger(4325572,
				length);
	}

	/**
	 * Use for parsing the request
	 * @param context
	 * @param objects
	 * @param index
	 * @param size
	 * @throws KMIPException
	 */
	public KMIPRNGRetrieveRequest(ParsingContext context,
			ArrayList<KMIPDataTypeObject> objects, int index, int size)
					throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(),
				this.isRequest()));

		// Entries from index up to size minus one are read. Null entries are logged and skipped.
		while (index < size) {
			KMIPDataTypeObject object = objects.get(index++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = object.getTag();

			switch (tag) {
			case 4325572:
				if (writeValue(this.dataLength, tag)) {
					this.dataLength = object.getDataInteger(tag);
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

		// A parsed request without the length tag yields an empty list here.
		if (this.dataLength != null) {
			result.add(this.dataLength);
		}
		return result;
	}

	@Override
	public int getOperation() {
		return 37;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPRNGRetrieveRequest");
		sb.append(" { ");

		if (this.dataLength != null) {
			sb.append(Utilities.getVariableValueAsString(
					4325572, this.dataLength));
		}
		sb.append(" } ");
		return sb.toString();
	}

	/**
	 * Gets the requested data length, returns -1 if not set
	 * @return
	 */
	public int getDataBytes() {
		// -1 is returned when no length was parsed, for example when the payload held only
		// unrecognized tags.
		int answer = -1;
		if (this.dataLength != null) {
			answer = this.dataLength.getValue();
		}
		return answer;
	}
}
