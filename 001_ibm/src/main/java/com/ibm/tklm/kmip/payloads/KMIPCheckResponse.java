package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataLongInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Check response payload with two exclusive forms. A success carries only the unique identifier. A
 * failure carries count, usage mask and/or lease time and no identifier.
 */
public class KMIPCheckResponse extends KMIPResponsePayload {
	
	// static data
	//
	private static Logger logger=Logger.getLogger(KMIPCheckResponse.class.getName());
	
	// object data
	//
    private KMIPDataTextString uniqueIdentifier = null;
    private KMIPDataLongInteger count = null;
    private KMIPDataInteger usageMask = null;
    private KMIPDataInterval leaseTime = null;	
    
    // Result message taken over from a KMIPCheckException
    //
    private String resultMessage = null;
	
	/**
	 * KMIP Check Response Payload Constructor.
	 * This is used for the communication from manager to client
	 * 
	 * @param aUniqueIdentifier		 String unique identifier
	 * @throws KMIPException This exception means an error occured
	 */
	public KMIPCheckResponse(String aUniqueIdentifier) throws KMIPException {
		// The identifier is wrapped even if null, unlike the other constructors. A null identifier
		// then fails checkParsed with code 7 only on the parsing path.
		this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER,aUniqueIdentifier);    	
		}
	
	/**
	 * KMIP Check Response Payload Constructor.
	 * This is used for the communication from manager to client, in case an unwanted situation is detected
	 * and the current counts information will have to be sent back to the client.
	 * 
	 * @param exception		KMIPCheckException indicating the current counts.
	 */
	public KMIPCheckResponse(KMIPCheckException exception) {
		
		Long aCount = exception.getCount();
		Integer aUsageMask = exception.getUsageMask();
		Integer aLeaseTime = exception.getLeaseTime();
		resultMessage = exception.getResultMessage();
		
		if (aCount != null)
			this.count = new KMIPDataLongInteger(KMIP.TAG_USAGE_LIMITS_COUNT,aCount); 
		if (aUsageMask != null)
			this.usageMask = new KMIPDataInteger(KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK,aUsageMask);
		if (aLeaseTime != null)
			this.leaseTime = new KMIPDataInterval(KMIP.TAG_LEASE_TIME,aLeaseTime);
	}
	
	public KMIPCheckResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException{
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(),isRequest()));
 		KMIPDataTypeObject dto;
 		int tag;
 		while (index < size) {
 			dto = objects.get(index++);
 			if (dto == null) {
 				logger.debug(KMIPText.getParsedObjectIsNullText());
 				continue;
 			}
 			tag = dto.getTag();
 			switch (tag) {
 			case KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK: 
 				if (writeValue(usageMask,tag))
 					usageMask = dto.getDataInteger(tag); break;
 			case KMIP.TAG_LEASE_TIME:
 				if (writeValue(leaseTime,tag))
 					leaseTime = dto.getDataInterval(tag); break;
 			case KMIP.TAG_UNIQUE_IDENTIFIER: 
 				if (writeValue(uniqueIdentifier,tag))
 					uniqueIdentifier = dto.getDataTextString(tag); break;
 			case KMIP.TAG_USAGE_LIMITS_COUNT:
 				if (writeValue(count,tag))
 					count = dto.getDataLongInteger(tag); break;
 			default: handleUnrecognized(context,dto); break;
 			}
 		}
		// Mixing attributes and an identifier is only logged here; checkParsed rejects the same
		// mix with code 4.
		boolean attributesReturned;
		attributesReturned = count != null || usageMask != null || leaseTime != null;
		if (attributesReturned && uniqueIdentifier != null)
			logger.error(Messages.getString("KMIPCheckResponse.0")); //$NON-NLS-1$
	}

	/**
	 * Enforces the two forms: attributes plus identifier gives code 4, and neither gives code 7.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		boolean attributesReturned;
		attributesReturned = count != null || usageMask != null || leaseTime != null;
		if (attributesReturned) {
			if (uniqueIdentifier != null)
				throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, Messages.getString("KMIPCheckResponse.0")); //$NON-NLS-1$
		} else {
			if (uniqueIdentifier == null)
				throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
	}
	
	@Override
	public int getResultStatus() {
		// returned attributes mean the check failed
		if (count != null || usageMask != null || leaseTime != null) {
			return KMIP.STATUS_OPERATION_FAILED;
		} else {
			return KMIP.STATUS_SUCCESS;
		}
	}
	@Override
	public Integer getResultReason() {
		// Reason 12 is given only for the failed status; a success reports no reason.
		if (getResultStatus() == KMIP.STATUS_OPERATION_FAILED) {
			return KMIP.REASON_PERMISSION_DENIED;
		}
		return null;
	}
	@Override
	public String getResultMessage() {
		// Set only by the exception constructor; null for success responses and parsed responses.
		return resultMessage;
	}

	/**
	 * Get the value of the unique identifier.
	 * 
	 * @return unique identifier String
	 */
	public String getUniqueIdentifier() {
		if (uniqueIdentifier != null)
			return uniqueIdentifier.getValue();
		return null;
	}
	
	/**
	 * Get the value of the lease time.
	 * 
	 * @return lease time Integer
	 */
    public Integer getLeaseTime() {
    	if (leaseTime == null)
    		return null;
    	return leaseTime.getValue();
    }
    
	/** 
	 * Get the value of the mask.
	 * 
	 * @return mask Integer
	 */
    public Integer getCryptographicUsageMask() {
    	if (usageMask == null)
    		return null;
    	return usageMask.getValue();
    }
    
   /**
    * Get the value of the current count.
    * 
    * @return current count Long
    */
    public Long getUsageLimitsCurrentCount() {
    	// Alias that delegates to getUsageLimitsCount.
    	return getUsageLimitsCount();
    }
    public Long getUsageLimitsCount() {
    	if (count != null)
    		return count.getValue();
    	return null;
    }
	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// Null fields are omitted, so a failure response encodes without an identifier.
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
		if (uniqueIdentifier != null)
			result.add(uniqueIdentifier);    	
		if (count != null)
			result.add(count);
		if (usageMask != null)
			result.add(usageMask);
		if (leaseTime != null)
			result.add(leaseTime);
		return result;
	}

	/**
	 * Get the operation from this payload.
	 * 
	 * @return operation KMIPOperations
	 */
	@Override
	public int getOperation() {
		// Same operation code as KMIPCheckRequest.
		return KMIP.OPERATION_CHECK;
	}
	
	@Override
	public String toOnelineString() {
		StringBuilder sb=new StringBuilder();
		sb.append("KMIPCheckResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER,uniqueIdentifier,""));
		if (count != null)
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_USAGE_LIMITS_COUNT,count));
		if (usageMask != null)
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK,usageMask));
		if (leaseTime != null)
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_LEASE_TIME,leaseTime));
		sb.append(" } ");
		return sb.toString();
	}

}
