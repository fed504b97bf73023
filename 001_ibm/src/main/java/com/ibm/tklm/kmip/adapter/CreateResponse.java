/*
 * Holds a create result: an object-type code, the new object's unique identifier and the changed
 * attributes, all fixed by the constructor.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;

import java.util.ArrayList;

public class CreateResponse {
    
    /**
     * Stores the caller's int code as given, with no check on its range.
     */
    private int objectType;
    private String uniqueIdentifier;
    private ArrayList<KMIPAttribute> changedAttributes;
    
    public CreateResponse(int aObjectType, String aUniqueIdentifier, ArrayList<KMIPAttribute> aChangedAttributes) {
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
