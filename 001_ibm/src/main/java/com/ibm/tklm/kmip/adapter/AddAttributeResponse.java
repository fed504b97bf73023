/*
 * Holds the result of adding one attribute: the object's unique identifier and the KMIPAttribute.
 * Both are set once in the constructor and only read afterwards, with null accepted.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;

public class AddAttributeResponse {
    
    private String uniqueIdentifier;
    private KMIPAttribute attribute;
    
    public AddAttributeResponse(String aUniqueIdentifier, KMIPAttribute aAttribute) {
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
