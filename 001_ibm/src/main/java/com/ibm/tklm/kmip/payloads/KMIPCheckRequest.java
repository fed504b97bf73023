package com.ibm.tklm.kmip.payloads;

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
 * Check request payload. Every field is optional; there is no checkParsed override here.
 */
public class KMIPCheckRequest extends KMIPRequestPayload {
	
	// static data
	//
	private static Logger logger=Logger.getLogger(KMIPCheckRequest.class.getName());
	
	// object data
	//
    private KMIPDataTextString uniqueIdentifier = null;
    private KMIPDataLongInteger count = null;
    private KMIPDataInteger usageMask = null;
    private KMIPDataInterval leaseTime = null;
	
	/**
	 * KMIP Check Request Payload Constructor.
	 * This is used flor communication from client to manager.
	 * 
	 * @param uuid		 String unique identifier
	 * @param aCount     Long usage limits count
	 * @param aUsageMask Integer usage mask 
	 * @param aLeaseTime Integer lease time
	 */
	public KMIPCheckRequest(String uuid, Long aCount, Integer aUsageMask, Integer aLeaseTime) {
		// Each value is wrapped only when non-null, so absent values are omitted from the
		// encoding.
		if (uuid != null)
			this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER,uuid);
		if (aCount != null)
			this.count = new KMIPDataLongInteger(KMIP.TAG_USAGE_LIMITS_COUNT,aCount); 
		if (aUsageMask != null)
			this.usageMask = new KMIPDataInteger(KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK,aUsageMask);
		if (aLeaseTime != null)
			this.leaseTime = new KMIPDataInterval(KMIP.TAG_LEASE_TIME,aLeaseTime);
		}
	
	/**
	 * KMIP Check Request Payload Constructor.
	 * This parses the payload from a list of objects.
	 * 
	 * @param context parsing context
	 * @param objects indicated the ArrayList of objects
	 * @param index indicates the position in the ArrayList
	 * @param size number of objects in the ArrayList
	 * @throws KMIPException related to parsing
	 */
	public KMIPCheckRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException{
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(),isRequest()));
 		KMIPDataTypeObject dto;
 		int tag;
 		// Parses fields from objects[index, size). The switch handles tags in numeric order, not
 		// field order, but each case is independent.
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
	}

	/**
	 * Get the value for the unique identifier.
	 * 
	 * @return unique identifier String
	 */
	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getValue();
	}
	
	/**
	 * Get the value for the current count.
	 * 
	 * @return current count Long
	 */
	public Long getCurrentCount() {
		// Alias that delegates to getUsageLimitsCount, so both names return the same value.
		return getUsageLimitsCount();
	}
    public Long getUsageLimitsCount() {
    	if (count == null)
    		return null;
    	return count.getValue();
    }
    
	/**
	 * Get the value for the mask.
	 * 
	 * @return mask Integer
	 */
    public Integer getUsageMask() {
    	// Alias that delegates to getCryptographicUsageMask.
    	return getCryptographicUsageMask();
    }
    public Integer getCryptographicUsageMask() {
    	if (usageMask == null)
    		return null;
    	return usageMask.getValue();
    }
    
	/**
	 * Get the value for the lease time.
	 * 
	 * @return lease time Integer
	 */
    public Integer getLeaseTime() {
    	if (leaseTime == null)
    		return null;
    	return leaseTime.getValue();
    }
    
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// Initial capacity is only a hint; up to four fields may be added.
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>(1);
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
	 * Get the operation for this payload.
	 * 
	 * @return operation KMIPOperations
	 */
	@Override
	public int getOperation() {
		return KMIP.OPERATION_CHECK;
	}
	
	@Override
	public String toOnelineString() {
		StringBuilder sb=new StringBuilder();
		sb.append("KMIPCheckRequest");
		sb.append(" { ");
		// The identifier is always printed, using the empty-string fallback; the other fields are
		// printed only when present.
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
