/*
 * Holds a derive-key result: an object-type code, the derived object's unique identifier and the
 * list of changed attributes, all set once by the constructor.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;

import java.util.ArrayList;

public class DeriveKeyResponse {
    
    private int objectType;
    private String uniqueIdentifier;
    /**
     * The list reference is kept and returned as is, not copied.
     */
    private ArrayList<KMIPAttribute> changedAttributes;
    
    public DeriveKeyResponse(int aObjectType, String aUniqueIdentifier, ArrayList<KMIPAttribute> aChangedAttributes) {
        objectType = aObjectType;
        uniqueIdentifier = aUniqueIdentifier;
        changedAttributes = aChangedAttributes;
    }
    
    public int getObjectType() {
        return objectType;
    }
    
    public String getUniqueIdentifier(){
        return uniqueIdentifier;
    }
    
    public ArrayList<KMIPAttribute> getChangedAttributes(){
        return changedAttributes;
    }

}
