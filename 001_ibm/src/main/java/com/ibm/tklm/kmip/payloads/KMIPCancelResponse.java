package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Cancel response payload. Both fields are optional at construction but checkParsed requires both
 * after parsing.
 */
public class KMIPCancelResponse extends KMIPResponsePayload {
	
	// static data
	//
	private static Logger logger=Logger.getLogger(KMIPCancelResponse.class.getName());
	
	// object data
	//
	private KMIPDataOctetString asynchronousCorrelationValue = null;
	private KMIPDataEnumeration cancellationResult = null;
	
	/**
	 * KMIP Cancel Response Payload Constructor.
	 * This is used for the communication from manager to client
	 * 
	 * @param aAsynchronousCorrelationValue	byte[] AsynchronousCorrelationValue
	 * @param aCancellationResult	Integer CancellationResult
	 * @throws KMIPException This exception means an error occured
	 */
	public KMIPCancelResponse(byte[] aAsynchronousCorrelationValue, 
			    Integer aCancellationResult) throws KMIPException {
		
		if (aAsynchronousCorrelationValue != null)
			this.asynchronousCorrelationValue = new KMIPDataOctetString(KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE,aAsynchronousCorrelationValue);
		
		if (aCancellationResult != null)
			this.cancellationResult = new KMIPDataEnumeration(KMIP.TAG_CANCELLATION_RESULT,aCancellationResult);    		    
		}

	/**
	 * Parses fields from objects[index, size). Null entries are logged and skipped, unknown tags
	 * go to handleUnrecognized, and writeValue decides whether a repeated tag overwrites the field
	 * already read.
	 */
	public KMIPCancelResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {
 		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(),isRequest()));
 		KMIPDataTypeObject object;
 		int tag;
 		
 		while (index < size) {
 			object = objects.get(index++);
 			if (object == null) {
 				logger.debug(KMIPText.getParsedObjectIsNullText());
 				continue;
 			}
 			tag = object.getTag();
 			switch (tag) {
 			case KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE:
 				if (writeValue(asynchronousCorrelationValue,tag))
 					asynchronousCorrelationValue = object.getDataOctetString(tag); break;
 			case KMIP.TAG_CANCELLATION_RESULT: 
 				if (writeValue(cancellationResult,tag))
 					cancellationResult = object.getDataEnum(tag); break;
			default: handleUnrecognized(context,object); break;
 			}
 		}
 	}
 	
	@Override
	public void checkParsed() throws KMIPException {
		// A parsed response missing either field is rejected with code 7. The constructor above
		// does not enforce this, so a locally built instance can still fail here.
		if (asynchronousCorrelationValue == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE"));
		if (cancellationResult == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CANCELLATION_RESULT"));
	}

	/**
	 * Get the operation from this payload
	 * 
	 * @return operation KMIPOperations
	 */
	@Override
	public int getOperation() {
		// Operation code shared with the matching request payload; parsing and logging both rely
		// on it.
		return KMIP.OPERATION_CANCEL;
	}
	
	/**
	 * Get the value of the AsynchronousCorrelationValue
	 * 
	 * @return AsynchronousCorrelationValue byte[] 
	 */
	public byte[] getAsynchronousCorrelationValue() {
		if (asynchronousCorrelationValue == null)
			return null;
		return asynchronousCorrelationValue.getValue();
	}
	
	/**
	 * Get the value of the CancellationResult
	 * 
	 * @return CancellationResult Integer 
	 */
	public Integer getCancellationResult() {
		if (cancellationResult == null)
			return null;
		return cancellationResult.getValue();
	}
	
	/**
	 * Method allowing to retrieve all variables of the local object as an array list of
	 * KMIPDataTypeObjects.
	 * 
	 * @return ArrayList<KMIPDataTypeObject> containing all input variables of this object
	 * @throws KMIPException
	 * 
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		// Initial capacity is only a hint; the list grows to hold both fields.
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>(1);
		// Null fields are left out, so the encoded payload holds only the fields that were
		// supplied.
		if (asynchronousCorrelationValue != null)
			result.add(asynchronousCorrelationValue);
		if (cancellationResult != null)
			result.add(cancellationResult);
		return result;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb=new StringBuilder();
		sb.append("KMIPCancelResponse");
		sb.append(" { ");
		// Both fields are printed even when null; Utilities decides how a null value is rendered.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE,asynchronousCorrelationValue));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CANCELLATION_RESULT,cancellationResult));
		sb.append(" } ");
		return sb.toString();
	}

}
