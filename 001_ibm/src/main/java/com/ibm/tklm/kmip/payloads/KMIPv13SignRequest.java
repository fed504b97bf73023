/*
 * Holds the payload of a request whose getOperation returns 33. It adds a correlation value and
 * init and final indicators to the key identifier, cryptographic parameters and data bytes kept by
 * KMIPSignRequest. An instance is built either from plain Java values or from a list of parsed
 * tagged objects. getKMIPDataTypeObjects turns it back into tagged objects by appending the three
 * extra fields after the parent's list. The getters unwrap the tagged fields and fall back to null
 * or false when a field was never set.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv13SignRequest extends KMIPSignRequest {

	private static Logger logger = Logger
			.getLogger(KMIPv13SignRequest.class.getName());

	/**
	 * Stays null when no correlation value is supplied or parsed, and a null value is neither
	 * serialized nor printed.
	 */
	protected KMIPDataOctetString correlationValue;
	protected KMIPDataBoolean initIndicator;
	protected KMIPDataBoolean finalIndicator;
	
	/**
	 * Both indicators are always wrapped, even when false, so a request built here always carries
	 * them; only the correlation value is optional.
	 */
	public KMIPv13SignRequest(String keyUuid,
            CryptographicParametersv12 aCParams, byte[] data, byte[] aCorrelationValue, boolean anInitIndicator, boolean anFinalIndicator) {
		super(keyUuid, aCParams, data);
        if (aCorrelationValue != null) {
        	correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
        }
        initIndicator = new KMIPDataBoolean(4325591, anInitIndicator);
        finalIndicator = new KMIPDataBoolean(4325592, anFinalIndicator);
	}

	/**
	 * The parent's parsing runs first over the same range, then this loop walks objects from index
	 * up to size again. Because index is a local copy, the caller's position does not move. Null
	 * entries are logged and skipped. A known tag replaces its field only when writeValue returns
	 * true for the field's current value, and any other tag goes to handleUnrecognized.
	 */
	public KMIPv13SignRequest(ParsingContext context,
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
			case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS:
				if (writeValue(cParams, tag)){
					cParams = new CryptographicParametersv12(context,object.getDataStruct(tag));
				}
				break;
			case 4325570:
				if (writeValue(dataBytes, tag)){
					dataBytes = object.getDataOctetString(tag);
				}
				break;
			case 4325592:
				if (writeValue(finalIndicator, tag)){
					finalIndicator = object.getDataBoolean(tag);
				}
				break;
			case 4325591:
				if (writeValue(initIndicator, tag)){
					initIndicator = object.getDataBoolean(tag);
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

	/**
	 * The wire order is fixed: the parent's objects come first, then the correlation value, the
	 * init indicator and the final indicator, each only when it is non-null.
	 */
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> objects = super.getKMIPDataTypeObjects();
        if (correlationValue != null) {
        	objects.add(correlationValue);
        }
        if (initIndicator != null) {
        	objects.add(initIndicator);
        }
        if (finalIndicator != null) {
        	objects.add(finalIndicator);
        }
		return objects;
	}
	
	@Override
	public int getOperation() {
		return 33;
	}

	/**
	 * Prints only the fields that are set, in the same order they are serialized; the parameters
	 * are printed through their getKMIPData form.
	 */
	@Override
	public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPv13SignRequest");
        sb.append(" { ");
        if (uniqueIdentifier != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
        }
        if (cParams != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS, cParams.getKMIPData()));
        }
        if (dataBytes != null) {
            sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
        }
        if (correlationValue != null) {
            sb.append(Utilities.getVariableValueAsString(4325590, correlationValue));
        }
        if (initIndicator != null) {
            sb.append(Utilities.getVariableValueAsString(4325591, initIndicator));
        }
        if (finalIndicator != null) {
            sb.append(Utilities.getVariableValueAsString(4325592, finalIndicator));
        }
        sb.append(" } ");
        return sb.toString();
    }

	/**
	 * Returns null when no correlation value was given or parsed.
	 */
	public byte[] getCorrelationValue() {
		byte answer[] = null;
		if (correlationValue != null) {
			answer = correlationValue.getValue();
		}
		return answer;
	}

	/**
	 * Returns false both when the indicator was parsed as false and when a parsed payload lacked
	 * it, so callers cannot tell these cases apart.
	 */
	public boolean getInitIndicator() {
		boolean answer = false;
		if (initIndicator != null) {
			answer = initIndicator.getValue();
		}
		return answer;
	}

	public boolean getFinalIndicator() {
		boolean answer = false;
		if (finalIndicator != null) {
			answer = finalIndicator.getValue();
		}
		return answer;
	}

}
