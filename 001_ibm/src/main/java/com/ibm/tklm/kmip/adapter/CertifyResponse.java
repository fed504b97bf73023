/*
 * Holds a certify result: the unique identifier plus the list of attributes that changed. Both
 * values are set once in the constructor and read through getters.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;

import java.util.ArrayList;

public class CertifyResponse {
    
    private String uniqueIdentifier;
    private ArrayList<KMIPAttribute> changedAttributes;
    
    public CertifyResponse(String aUniqueIdentifier, ArrayList<KMIPAttribute> aChangedAttributes) {
        uniqueIdentifier = aUniqueIdentifier;
        // The list reference is stored and later returned as is, so a caller that modifies the
        // returned list changes what this object holds.
        changedAttributes = aChangedAttributes;
    }
    
    public String getUniqueIdentifier(){
        return uniqueIdentifier;
    }
    
    public ArrayList<KMIPAttribute> getChangedAttributes(){
        return changedAttributes;
    }

}
