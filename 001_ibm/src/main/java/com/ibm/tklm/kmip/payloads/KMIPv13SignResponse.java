/*
 * Holds the payload of a response whose getOperation returns 33, the same value as the matching
 * request. It adds an optional correlation value to the key identifier and data bytes kept by
 * KMIPSignResponse. An instance comes from plain values or from parsed tagged objects.
 * getKMIPDataTypeObjects appends the correlation value after the parent's objects only when it is
 * set.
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

public class KMIPv13SignResponse extends KMIPSignResponse {

	private static Logger logger = Logger
			.getLogger(KMIPv13SignResponse.class.getName());

	/**
	 * Stays null unless a value is passed in or parsed, and a null value is then left out of
	 * serialization and printing.
	 */
	protected KMIPDataOctetString correlationValue;

	public KMIPv13SignResponse(String keyUuid, byte[] data, byte[] aCorrelationValue) {
		super(keyUuid,data);
        if (aCorrelationValue != null) {
        	correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
        }
	}

	/**
	 * Re-walks the range the parent has just parsed, from index up to size. It skips null entries
	 * and updates a field only when writeValue allows it. Tags other than the correlation value,
	 * data and identifier go to handleUnrecognized.
	 */
	public KMIPv13SignResponse(ParsingContext context,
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
		return 33;
	}

	/**
	 * Lists only the non-null fields, in wire order, between braces.
	 */
	@Override
	public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPv13SignResponse");
        sb.append(" { ");
        if (uniqueIdentifier != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
        }
        if (dataBytes != null) {
            sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
        }
        if (correlationValue != null) {
            sb.append(Utilities.getVariableValueAsString(4325590, correlationValue));
        }
        sb.append(" } ");
        return sb.toString();
    }

	/**
	 * Returns null when the response carries no correlation value.
	 */
	public byte[] getCorrelationValue() {
		byte answer[] = null;
		if (correlationValue != null) {
			answer = correlationValue.getValue();
		}
		return answer;
	}

}
