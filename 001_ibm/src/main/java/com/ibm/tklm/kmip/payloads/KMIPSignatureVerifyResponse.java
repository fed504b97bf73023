/*
 * Holds a signature-verify response: the identifier of the verifying key, optional data and a
 * validity indicator enumeration. The building constructor maps an int validity to one of three
 * enumeration values, and the parsing constructor fills the fields from tagged objects.
 * getKMIPDataTypeObjects emits identifier, data, then validity, skipping nulls. Unlike the other
 * payloads here, its getters return the tagged objects themselves rather than plain values. The
 * operation code is 34, as in the verify request.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPSignatureVerifyResponse extends KMIPResponsePayload {
	
	private static Logger logger = Logger.getLogger(KMIPSignatureVerifyResponse.class.getName());
	
	// Required
	protected KMIPDataTextString uniqueIdentifier;
	// Optional
	protected KMIPDataOctetString dataBytes;
	// Required
	protected KMIPDataEnumeration validityIndicator; 
	
	/**
	 * KMIPSignatureVerifyResponse constructor method
	 *
	 * @param keyUuid - unique ID of the key used for verification
	 * @param data - optional data
	 * @param validity - validity indicator (1 valid, 2 invalid, anything else unknown)
	 */
	public KMIPSignatureVerifyResponse(final String keyUuid, final byte[] data, final int validity) { 
		// Retrieved UUID 
		if (keyUuid != null) { uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid); }
		// Any value other than the valid and invalid constants maps to unknown, so this
		// constructor always sets the indicator to one of three values.
		if (validity == KMIP.VALIDITY_INDICATOR_VALID) {
			validityIndicator = new KMIPDataEnumeration(KMIP.TAG_VALIDITY_INDICATOR, KMIP.VALIDITY_INDICATOR_VALID);
		} else if (validity == KMIP.VALIDITY_INDICATOR_INVALID) {
			validityIndicator = new KMIPDataEnumeration(KMIP.TAG_VALIDITY_INDICATOR, KMIP.VALIDITY_INDICATOR_INVALID);
		} else {
			validityIndicator = new KMIPDataEnumeration(KMIP.TAG_VALIDITY_INDICATOR, KMIP.VALIDITY_INDICATOR_UNKNOWN);
		}
		// Data is optional here; null leaves the field unset, and it is then left out of both the
		// object list and the one-line string.
		if (data != null) { dataBytes = new KMIPDataOctetString(4325570, data); }
	}
	
	
	/**
	 * Returns the tagged object itself, not an unwrapped value, and null for a field that was
	 * never set.
	 */
	public KMIPDataTextString getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public KMIPDataOctetString getDataBytes() {
		return dataBytes;
	}

	public KMIPDataEnumeration getValidityIndicator() {
		return validityIndicator;
	}

	/**
	 * Fields are filled from the objects between index and size, with nulls logged and skipped.
	 * When parsing, the validity indicator takes whatever enumeration value arrives, without the
	 * mapping to unknown that the building constructor applies. Unknown tags go to
	 * handleUnrecognized.
	 */
	public KMIPSignatureVerifyResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {
		
		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), isRequest()));
		
		
		while (index < size) {
			KMIPDataTypeObject object = objects.get(index++);
			if (object == null) { 
				logger.debug(KMIPText.getParsedObjectIsNullText());
				
				continue;
			}
			
			int tag = object.getTag();
			switch (tag) {
			
				case KMIP.TAG_UNIQUE_IDENTIFIER: // Unique Identifier
					if (writeValue(uniqueIdentifier, tag)) {
						uniqueIdentifier = object.getDataTextString(tag);
					}
				break;

				case KMIP.TAG_VALIDITY_INDICATOR: // Validity Indicator
					if (writeValue(validityIndicator, tag)) {
						validityIndicator = object.getDataEnum(tag);
					}
				break;

				case 4325570: // Data
					if (writeValue(dataBytes, tag)) {
						dataBytes = object.getDataOctetString(tag);
					}
				break;
				
				default: 
					handleUnrecognized(context, object);
			}
		}
	}

	/**
	 * The output order is identifier, data, validity. Validity is always set for built responses,
	 * but may be null after parsing if its tag was absent.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException { 
		final ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
		
		if (uniqueIdentifier != null) { result.add(uniqueIdentifier); }
		if (dataBytes != null) { result.add(dataBytes); }
		if (validityIndicator != null) { result.add(validityIndicator); }
		
		return result;
	}

	@Override
	public int getOperation() { return 34; }


	@Override
	public String toOnelineString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(KMIPSignatureVerifyResponse.class.getSimpleName());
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
	
		sb.append(" } ");
		return sb.toString();
	}

}
