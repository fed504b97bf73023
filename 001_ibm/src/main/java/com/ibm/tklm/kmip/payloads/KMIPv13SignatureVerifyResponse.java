/*
 * Holds the payload of a response whose getOperation returns 34. It adds an optional correlation
 * value to the identifier, data and validity indicator kept by KMIPSignatureVerifyResponse. An
 * instance is built from plain values or parsed from tagged objects. getKMIPDataTypeObjects
 * appends the correlation value after the parent's list when it is set.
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

public class KMIPv13SignatureVerifyResponse extends KMIPSignatureVerifyResponse {

	private static Logger logger = Logger
			.getLogger(KMIPv13SignatureVerifyResponse.class.getName());

	protected KMIPDataOctetString correlationValue;

	/**
	 * Passes the validity as a plain int to the parent and only wraps the correlation value when
	 * it is non-null.
	 */
	public KMIPv13SignatureVerifyResponse(String keyUuid, byte[] data, int validity, byte[] aCorrelationValue) {
		super(keyUuid,data,validity);
        if (aCorrelationValue != null) {
        	correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
        }
	}

	/**
	 * Returns null when no correlation value was supplied or parsed.
	 */
	public byte[] getCorrelationValue() {
		byte answer[] = null;
		if (correlationValue != null) {
			answer = correlationValue.getValue();
		}
		return answer;
	}

	/**
	 * Re-parses the parent's range. The validity indicator is read through getDataEnum, and each
	 * field is overwritten only when writeValue permits. Null entries are skipped and other tags
	 * are handed to handleUnrecognized.
	 */
	public KMIPv13SignatureVerifyResponse(ParsingContext context,
            ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {
		super(context, objects, index, size);
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while (index < size) {
			KMIPDataTypeObject object = objects.get(index++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = object.getTag();
			switch (tag) {
			case 4325590:
				if (writeValue(correlationValue, tag)){
					correlationValue = object.getDataOctetString(tag);
				}
				break;
			case 4325570:
				if (writeValue(dataBytes, tag)){
					dataBytes = object.getDataOctetString(tag);
				}
				break;
			case KMIP.TAG_VALIDITY_INDICATOR:
				if (writeValue(validityIndicator, tag)){
					validityIndicator = object.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				if (writeValue(uniqueIdentifier, tag)){
					uniqueIdentifier = object.getDataTextString(tag);
				}
				break;
			default:
				// unrecognized tag
				handleUnrecognized(context, object);
				break;
			}
		}
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> objects = super.getKMIPDataTypeObjects();
        if (correlationValue != null) {
        	objects.add(correlationValue);
        }
		return objects;
	}
	
	@Override
	public int getOperation() {
		return 34;
	}

	/**
	 * Prints identifier, data, validity indicator and correlation value, skipping any that are
	 * null.
	 */
	@Override
	public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPv13SignatureVerifyResponse");
        sb.append(" { ");
        if (uniqueIdentifier != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
        }
        if (dataBytes != null) {
            sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
        }
        if (validityIndicator != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_VALIDITY_INDICATOR, validityIndicator));
        }
        if (correlationValue != null) {
            sb.append(Utilities.getVariableValueAsString(4325590, correlationValue));
        }
        sb.append(" } ");
        return sb.toString();
    }

}
