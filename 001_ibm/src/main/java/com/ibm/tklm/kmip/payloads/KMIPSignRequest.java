/*
 * Holds the fields of a sign request: an optional key identifier, optional cryptographic
 * parameters and the data to sign, which the code requires. The first constructor builds the
 * request from plain Java values for sending, and the second rebuilds it from a flat list of
 * parsed tagged objects. getKMIPDataTypeObjects turns the fields back into tagged objects in the
 * order identifier, parameters, data, skipping any that are null. The getters unwrap those fields
 * into plain values. The operation code 33 is the same one KMIPSignResponse reports.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPSignRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPSignRequest.class.getName());
	
	// Optional
	protected KMIPDataTextString uniqueIdentifier;
	// Optional
	protected CryptographicParametersv12 cParams;
	// Required
	protected KMIPDataOctetString dataBytes;
	/**
	 * KMIPSignRequest constructor method
	 * 
	 * @param keyUuid - unique ID of the signing key
	 * @param aCParams - algorithm and padding to be used to sign the data
	 * @param data - unsigned data source
	 */
	public KMIPSignRequest(final String keyUuid, final CryptographicParametersv12 aCParams, 
			final byte[] data) {
		// UUID
		if (keyUuid != null) {uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
		}
		if (aCParams != null) { cParams = aCParams; }
		
		// A null identifier or parameter set is simply left out, but data is mandatory: the
		// exception is logged at debug level and rethrown, so this constructor never builds a
		// request without data.
		if (data == null) {
			NullPointerException npe = new NullPointerException("need data");
			logger.debug(npe);
			throw npe;
		}
				
		// 4325570 is the tag the code labels Data; the verify request stores its data under the
		// same tag.
		dataBytes = new KMIPDataOctetString(4325570, data);
	}
	
	/**
	 * Reads objects from index up to size, excluding size. index is a local copy, so the caller's
	 * own position is unchanged. Null entries are logged and skipped. A recognized tag fills its
	 * field only when writeValue, given the current field and the tag, returns true. Any other tag
	 * goes to handleUnrecognized with the context.
	 */
	public KMIPSignRequest(ParsingContext context, 
			final ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {
		
		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), isRequest()));
		
		
		for (; index < size; ) {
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

				case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS: // Cryptographic Parameters
					if (writeValue(cParams, tag)) {
						// The parameters arrive as a nested structure, so they are rebuilt as an
						// object using the same parsing context instead of being kept as a raw
						// tagged value.
						cParams = new CryptographicParametersv12(context, object.getDataStruct(tag));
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
	 * A field that is not set produces no entry, so the list is empty when nothing is set; with
	 * all three set, the order is identifier, parameters, data.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
		
		if (uniqueIdentifier!= null) { result.add(uniqueIdentifier); }
		if (cParams != null) { result.add(cParams.getKMIPData()); }
		if (dataBytes != null) { result.add(dataBytes); }
		
		return result;
	}

	@Override
	public int getOperation() {
		// Sign
		return 33;
	}
	
	@Override
	public String toOnelineString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(KMIPSignRequest.class.getSimpleName());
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
		
		sb.append(" } ");
		return sb.toString();
	}
	
	public String getUniqueIdentifier() { 
		if (uniqueIdentifier == null) {return null;}
		return uniqueIdentifier.getValue(); 
	}
	public CryptographicParametersv12 getCryptographicParameters() { return cParams; }
	
	/**
	 * Returns null when no data was parsed. The building constructor rules that out, but the
	 * parsing constructor allows it.
	 */
	public byte[] getDataBytes() {
		byte[] answer = null;
		if (dataBytes != null) {answer  = dataBytes.getValue(); }
		return answer; 
	}
	
}
