/*
 * Holds a signature-verify request: an optional key identifier and cryptographic parameters,
 * required data, and an optional signature to check. It follows the sign request's pattern with
 * one extra field. A building constructor serves outgoing use, and a parsing constructor fills the
 * fields from tagged objects. getKMIPDataTypeObjects emits identifier, parameters, data and
 * signature in that order, skipping null fields. The data and signature use the same tags as the
 * sign request's data and the sign response's signature, and the operation code is 34.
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

public class KMIPSignatureVerifyRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPSignatureVerifyRequest.class.getName());
	
	// Optional
	protected KMIPDataTextString uniqueIdentifier;
	// Optional
	protected CryptographicParametersv12 cParams;
	// Required
	protected KMIPDataOctetString dataBytes;
	// Optional
	protected KMIPDataOctetString signatureBytes;

	/**
	 * KMIPSignatureVerifyRequest constructor method
	 * 
	 * @param keyUuid - unique ID of the verifying key
	 * @param aCParams - algorithm and padding used to sign the data
	 * @param data - unsigned data source
	 * @param signatureData - signature to verify
	 */
	public KMIPSignatureVerifyRequest(final String keyUuid, final CryptographicParametersv12 aCParams, 
			final byte[] data, final byte[] signatureData) { 
		// UUID
		if (keyUuid != null) {uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
		}
		if (aCParams != null) { cParams = aCParams; }
		
		// Only the data is checked for null; the signature, identifier and parameters are each
		// optional and are left unset when null.
		if (data == null) {
			NullPointerException npe = new NullPointerException("need data");
			logger.debug(npe);
			throw npe;
		}
		
		dataBytes = new KMIPDataOctetString(4325570, data);
		// With no signature the request carries only the data, and getSignatureBytes then returns
		// null.
		if (signatureData != null) {
			signatureBytes = new KMIPDataOctetString(4325571, signatureData);
		}
	}
	
	/**
	 * Reads the tagged objects from index to size, logging and skipping nulls. Each of the four
	 * recognized tags sets its field only when writeValue allows it for the current value. The
	 * parameters structure is rebuilt with the same parsing context, and every other tag is passed
	 * to handleUnrecognized.
	 */
	public KMIPSignatureVerifyRequest(ParsingContext context, 
			final ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {
		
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

				case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS: // Cryptographic Parameters
					if (writeValue(cParams, tag)) {
						cParams = new CryptographicParametersv12(context, object.getDataStruct(tag));
					}
				break;
				
				case 4325570: // Data
					if (writeValue(dataBytes, tag)) {
						dataBytes = object.getDataOctetString(tag);
					}
				break;
				
				case 4325571: // Signature Data
					if (writeValue(signatureBytes, tag)) {
						signatureBytes = object.getDataOctetString(tag);
					}
				break;
				
				default: 
					handleUnrecognized(context, object);
			}
		}
	}
	
	/**
	 * The building constructor always sets data, so a request built that way yields at least one
	 * entry. A parsed request can yield an empty list if none of its tags arrived.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
		
		if (uniqueIdentifier != null) { result.add(uniqueIdentifier); }
		if (cParams != null) { result.add(cParams.getKMIPData()); }
		if (dataBytes != null) { result.add(dataBytes); }
		if (signatureBytes != null) { result.add(signatureBytes); }
		
		return result;
	}

	@Override
	public int getOperation() { return 34; }
	
	@Override
	public String toOnelineString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(KMIPSignatureVerifyRequest.class.getSimpleName());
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
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_IV_COUNTER_NONCE, signatureBytes));
		}
		
		sb.append(" } ");
		return sb.toString();
	}
	
	public String getUniqueIdentifier() { 
		if (uniqueIdentifier == null) {return null;}
		return uniqueIdentifier.getValue(); 
	}
	public CryptographicParametersv12 getCryptographicParameters() { return cParams; }
	
	public byte[] getDataBytes() {
		byte[] answer = null;
		if (dataBytes != null) {answer  = dataBytes.getValue(); }
		return answer; 
	}
	/**
	 * Returns null when no signature was given or parsed, so callers need to check for null before
	 * using the bytes.
	 */
	public byte[] getSignatureBytes() {
		byte[] answer = null;
		if (signatureBytes != null) {answer  = signatureBytes.getValue(); }
		return answer; 
	}

}
