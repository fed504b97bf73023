/*
 * Holds the result of deleting one attribute: the object's unique identifier and the KMIPAttribute
 * involved, both fixed at construction.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;

public class DeleteAttributeResponse {
    
    private String uniqueIdentifier;
    private KMIPAttribute attribute;
    
    public DeleteAttributeResponse(String aUniqueIdentifier, KMIPAttribute aAttribute) {
        uniqueIdentifier = aUniqueIdentifier;
        attribute = aAttribute;
    }
    
    public String getUniqueIdentifier(){
        return uniqueIdentifier;
    }
    
    public KMIPAttribute getAttribute(){
        return attribute;
    }

}
