/*
 * Holds a sign response: the identifier of the key used and the signature bytes. One constructor
 * builds the response from a key identifier and a signature, throwing if the signature is null;
 * the other fills it from parsed tagged objects. getKMIPDataTypeObjects returns the identifier and
 * then the signature, leaving out null fields. The getters unwrap both fields to plain values, or
 * return null.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPSignResponse extends KMIPResponsePayload {
	
	private static Logger logger = Logger.getLogger(KMIPSignResponse.class.getName());
	
	// Required
	protected KMIPDataTextString uniqueIdentifier;
	// Required
	protected KMIPDataOctetString dataBytes;
	
	/**
	 * KMIPSignResponse constructor method
	 *
	 * @param keyUuid - unique ID of the key used for signing
	 * @param data - signature data
	 */
	public KMIPSignResponse(final String keyUuid, final byte[] data) { 
		// Retrieved UUID 
		if (keyUuid != null) { uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid); }

		// The signature is required when building. A null array is logged at debug level and the
		// NullPointerException is rethrown, while a null key identifier just leaves that field
		// unset.
		if (data == null) {
			NullPointerException npe = new NullPointerException("need data");
			logger.debug(npe);
			throw npe;
		}
				
		// 4325571 is the tag the code labels Signature Data; the verify request stores its
		// signature under the same tag.
		dataBytes = new KMIPDataOctetString(4325571, data);
	}
	
	/**
	 * Walks objects from index to size, logging and skipping null entries. A field is taken only
	 * when writeValue approves it given the field's current value, and unknown tags go to
	 * handleUnrecognized. Either field stays null if its tag never appears.
	 */
	public KMIPSignResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {
		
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

				case 4325571: // Signature Data
					if (writeValue(dataBytes, tag)) {
						dataBytes = object.getDataOctetString(tag);
					}
				break;
				
				default: 
					handleUnrecognized(context, object);
			}
		}
	}

	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException { 
		final ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
		
		if (uniqueIdentifier != null) { result.add(uniqueIdentifier); }
		if (dataBytes != null) { result.add(dataBytes); }
		
		return result;
	}

	/**
	 * Returns 33, the same code as KMIPSignRequest, so both payloads of one sign exchange report
	 * one operation.
	 */
	@Override
	public int getOperation() { return 33; }


	@Override
	public String toOnelineString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(KMIPSignResponse.class.getSimpleName());
		sb.append(" { ");
		
		if (uniqueIdentifier != null) { 
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
		}

		if (dataBytes != null) { 
			sb.append(Utilities.getVariableValueAsString(4325571, dataBytes));
		}

		sb.append(" } ");
		return sb.toString();
	}

	public String getUniqueIdentifier() { 
		if (uniqueIdentifier == null) {return null;}
		
		return uniqueIdentifier.getValue(); 
	}
	
	public byte[] getDataBytes() { 
		if (dataBytes == null) {return null;}
		
		return dataBytes.getValue(); 
	}
}
