/*
 * Holds a check result: the object's identifier, three optional values (current count, usage mask,
 * lease time) and an optional message. A success flag is derived from those three values when the
 * object is built.
 */
package com.ibm.tklm.kmip.adapter;

public class CheckResponse {
    
    private String uniqueIdentifier;
    private Long currentCount;
    private Integer usageMask;
    private Integer leaseTime;
    private String resultMessage;
    private boolean ok;
    
    public CheckResponse(String aUniqueIdentifier, Long aCurrentCount, Integer aUsageMask, Integer aLeaseTime) {
        // Passes null as the result message to the full constructor.
        this(aUniqueIdentifier, aCurrentCount, aUsageMask, aLeaseTime, (String)null);
    }
    
    public CheckResponse(String aUniqueIdentifier, Long aCurrentCount, Integer aUsageMask, Integer aLeaseTime, String aResultMessage) {
        uniqueIdentifier = aUniqueIdentifier;
        currentCount = aCurrentCount;
        usageMask = aUsageMask;
        leaseTime = aLeaseTime;
        resultMessage = aResultMessage;

        // isOK() is true only when the count, mask and lease time are all null; for example, a
        // lease time of 3600 with the other two null gives false.
        if (currentCount != null || usageMask != null || leaseTime != null)
            ok = false;
        else
            ok = true;
    }
    
    public String getUniqueIdentifier(){
        return uniqueIdentifier;
    }
    
    public Long getCurrentCount(){
        return currentCount;
    }
    
    public Integer getUsageMask(){
        return usageMask;
    }
    
    public Integer getLeaseTime(){
        return leaseTime;
    }
    
    public String getResultMessage(){
        return resultMessage;
    }
    
    public boolean isOK(){
        return ok;
    }

}
