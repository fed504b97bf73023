/*
 * Request payload for operation code 32, carrying an optional unique identifier, optional
 * cryptographic parameters, a data octet string under tag 4325570 and an optional IV counter
 * nonce. The value constructor requires the data argument, while the parsing constructor fills
 * fields by tag from a flat data-object list in whatever order they arrive. The getters, the
 * encoding and the one-line text all read the same four fields and skip those that are null.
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

public class KMIPv12DecryptRequest extends KMIPRequestPayload {
	private static Logger logger = Logger.getLogger(KMIPv12DecryptRequest.class.getName());

	protected KMIPDataTextString uniqueIdentifier = null;
	protected CryptographicParametersv12 cParams = null;
	protected KMIPDataOctetString dataBytes = null;
	protected KMIPDataOctetString ivCounterNonceBytes = null;

	/**
	 * Leaves every field null; reachable only from subclasses and this package.
	 */
	protected KMIPv12DecryptRequest()
	{
		super();
	}

	public KMIPv12DecryptRequest(String uuid, CryptographicParametersv12 params, byte[] data, byte[] ivOrNonce)
	{
		super();
		if (uuid != null) {
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER,uuid);
		}
		if (params != null) {
			// The parameters object is stored by reference and encoded later through its own
			// getKMIPData.
			cParams = params;
		}
		// Null data is the only input this constructor rejects. The NullPointerException is logged
		// at debug level and then thrown, so a request built this way always holds data.
		if (data == null)
		{
			RuntimeException npe = new NullPointerException("need data");
			logger.debug(npe);
			throw npe;
		}
		dataBytes = new KMIPDataOctetString(4325570,data);
		if (ivOrNonce != null)
		{
			ivCounterNonceBytes = new KMIPDataOctetString(KMIP.TAG_IV_COUNTER_NONCE,ivOrNonce);
		}
	}

	public KMIPv12DecryptRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> dtoList, 
			 int tokenIndex, int size) throws KMIPException {
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		int tag = 0;
		// Reads entries tokenIndex through size minus one, skipping and logging null entries.
		while (tokenIndex < size) {
			KMIPDataTypeObject aKMIPDataTypeObject = dtoList.get(tokenIndex++);
			if (aKMIPDataTypeObject == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			tag = aKMIPDataTypeObject.getTag();
			switch (tag) {
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				// writeValue is given the current value and decides whether this element may set
				// the field.
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = aKMIPDataTypeObject.getDataTextString(tag);
				}
				break;
			case 4325570:
				if (writeValue(dataBytes, tag)) {
					dataBytes = aKMIPDataTypeObject.getDataOctetString(tag);
				}
				break;
			case KMIP.TAG_IV_COUNTER_NONCE:
				if (writeValue(ivCounterNonceBytes, tag)) {
					ivCounterNonceBytes = aKMIPDataTypeObject.getDataOctetString(tag);
				}
				break;
			case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS:
				// The parameters structure is decoded with the parsing context into a
				// CryptographicParametersv12.
				if (writeValue(cParams, tag)) {
					cParams = new CryptographicParametersv12(context, aKMIPDataTypeObject.getDataStruct(tag));
				}
				break;
			default:
				// Unknown tags go to the inherited handler.
				handleUnrecognized(context, aKMIPDataTypeObject);
				break;
			}
		}
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {
		// Parsing accepts the parts in any order, but encoding always emits identifier,
		// parameters, data, then IV counter nonce.
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
		if (uniqueIdentifier != null)
		{
			objects.add(uniqueIdentifier);
		}
		if (cParams != null)
		{
			objects.add(cParams.getKMIPData());
		}
		if (dataBytes != null)
		{
			objects.add(dataBytes);
		}
		if (ivCounterNonceBytes != null)
		{
			objects.add(ivCounterNonceBytes);
		}
		return objects;
	}

	@Override
	public int getOperation() {
		// Constant code, also used in the parse log line before any field is set.
		return 32;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPv12DecryptRequest");
		sb.append(" { ");
		if (uniqueIdentifier != null){
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
		}
		if (cParams != null){
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS, cParams.getKMIPData()));
		}
		if (dataBytes != null){
			sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
		}
		if (ivCounterNonceBytes != null){
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_IV_COUNTER_NONCE, ivCounterNonceBytes));
		}
		sb.append(" } ");
		return sb.toString();
	}

	public String getUniqueIdentifier()
	{
		// Null when no identifier was given or parsed.
		if (uniqueIdentifier == null) {
			return null;
		}
		return uniqueIdentifier.getValue();
	}

	public CryptographicParametersv12 getCryptographicParameters()
	{
		return cParams;
	}

	/**
	 * Null only for a parsed request that lacked the data tag; a value-built request always has
	 * data.
	 */
	public byte[] getDataBytes()
	{
		byte[] answer = null;
		if (dataBytes != null) {
			answer = dataBytes.getValue();
		}
		return answer;
	}

	/**
	 * Null when no IV counter nonce was given or parsed.
	 */
	public byte[] getIvCounterNonce()
	{
		byte[] answer = null;
		if (ivCounterNonceBytes != null) {
			answer = ivCounterNonceBytes.getValue();
		}
		return answer;
	}
}
