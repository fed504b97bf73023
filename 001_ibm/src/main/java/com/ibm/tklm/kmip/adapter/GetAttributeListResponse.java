/*
 * Holds a get-attribute-list result: the object's unique identifier and a list of attribute names,
 * both set once by the constructor.
 */
package com.ibm.tklm.kmip.adapter;

import java.util.ArrayList;

public class GetAttributeListResponse {
    
    private String uniqueIdentifier;
    private ArrayList<String> attributeNames;
    
    /**
     * The aAttributes argument is stored as attributeNames.
     */
    public GetAttributeListResponse(String aUniqueIdentifier, ArrayList<String> aAttributes) {
        uniqueIdentifier = aUniqueIdentifier;
        attributeNames = aAttributes;
    }
    
    public String getUniqueIdentifier(){
        return uniqueIdentifier;
    }
    
    public ArrayList<String> getAttributeNames(){
        return attributeNames;
    }

}
