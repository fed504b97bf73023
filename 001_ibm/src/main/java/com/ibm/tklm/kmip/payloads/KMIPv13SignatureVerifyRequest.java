/*
 * Holds the payload of a request whose getOperation returns 34. It carries key identifier,
 * parameters, data and signature bytes through KMIPSignatureVerifyRequest, plus its own
 * correlation value and init and final indicators. An instance is built from plain values or from
 * parsed tagged objects. getKMIPDataTypeObjects emits the parent's objects and then the three
 * extra fields. The getters return null or false for fields that were never set.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv13SignatureVerifyRequest extends KMIPSignatureVerifyRequest {

	private static Logger logger = Logger
			.getLogger(KMIPv13SignatureVerifyRequest.class.getName());

	protected KMIPDataOctetString correlationValue;
	protected KMIPDataBoolean initIndicator;
	protected KMIPDataBoolean finalIndicator;
	
	/**
	 * After the parent constructor runs, the identifier, parameters, data and signature are
	 * assigned again from the same arguments. When the identifier or signature argument is null,
	 * that field keeps whatever the parent left. Null data is logged at debug level and rejected
	 * with a NullPointerException, so callers must always pass data.
	 */
	public KMIPv13SignatureVerifyRequest(String keyUuid,
			CryptographicParametersv12 aCParams, byte[] data, byte[] signatureData,
			byte[] aCorrelationValue, boolean anInitIndicator, boolean anFinalIndicator) {
		super(keyUuid,aCParams,data,signatureData);
        if (keyUuid != null) {
        	uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
        }
        if (aCParams != null) {
        	cParams = aCParams;
        }
        if (data == null) {
        	RuntimeException re = new NullPointerException("need data");
        	logger.debug(re);
        	throw re;
        }
        dataBytes = new KMIPDataOctetString(4325570, data);
        if (signatureData != null) {
        	signatureBytes = new KMIPDataOctetString(4325571, signatureData);
        }
        if (aCorrelationValue != null) {
        	correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
        }
        // The indicators are created unconditionally, so a request built from values always
        // serializes both of them.
        initIndicator = new KMIPDataBoolean(4325591, anInitIndicator);
        finalIndicator = new KMIPDataBoolean(4325592, anFinalIndicator);
	}

	/**
	 * After the parent's parse, scans the same range again. Tag 4325571 fills signatureBytes, the
	 * same tag the value constructor uses for the signature. Each field is replaced only when
	 * writeValue returns true, nulls are skipped and unknown tags go to handleUnrecognized.
	 */
	public KMIPv13SignatureVerifyRequest(ParsingContext context,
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
	    			cParams = new CryptographicParametersv12(context, object.getDataStruct(tag));
				}
				break;
			case 4325570:
				if (writeValue(dataBytes, tag)){
					dataBytes = object.getDataOctetString(tag);
				}
				break;
			case 4325571:
				if (writeValue(signatureBytes, tag)){
					signatureBytes = object.getDataOctetString(tag);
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
	 * The correlation value, init indicator and final indicator follow the parent's objects in
	 * that order, each only if non-null.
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
		return 34;
	}

	/**
	 * Builds a single-line summary of the set fields, in serialization order, with the parameters
	 * shown through getKMIPData.
	 */
	@Override
	public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPv13SignatureVerifyRequest");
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
        if (signatureBytes != null) {
            sb.append(Utilities.getVariableValueAsString(4325571, signatureBytes));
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

	public byte[] getCorrelationValue() {
		byte answer[] = null;
		if (correlationValue != null) {
			answer = correlationValue.getValue();
		}
		return answer;
	}

	public boolean getInitIndicator() {
		boolean answer = false;
		if (initIndicator != null) {
			answer = initIndicator.getValue();
		}
		return answer;
	}

	/**
	 * A parsed request without this indicator reads as false, just like one that sent false.
	 */
	public boolean getFinalIndicator() {
		boolean answer = false;
		if (finalIndicator != null) {
			answer = finalIndicator.getValue();
		}
		return answer;
	}
}
