/*
 * Holds only the unique identifier for a get-usage-allocation result.
 */
package com.ibm.tklm.kmip.adapter;

public class GetUsageAllocationResponse {
    
    private String uniqueIdentifier;
    
    public GetUsageAllocationResponse(String aUniqueIdentifier) {
        uniqueIdentifier = aUniqueIdentifier;
    }
    
    public String getUniqueIdentifier(){
        return uniqueIdentifier;
    }

}
