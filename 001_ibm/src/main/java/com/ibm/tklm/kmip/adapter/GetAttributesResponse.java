/*
 * Holds a get-attributes result: the object's unique identifier and the list of KMIPAttribute
 * values, both fixed at construction and returned by reference.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;

import java.util.ArrayList;

public class GetAttributesResponse {
    
    private String uniqueIdentifier;
    private ArrayList<KMIPAttribute> attributes;
    
    public GetAttributesResponse(String aUniqueIdentifier, ArrayList<KMIPAttribute> aAttributes) {
        uniqueIdentifier = aUniqueIdentifier;
        attributes = aAttributes;
    }
    
    public String getUniqueIdentifier(){
        return uniqueIdentifier;
    }
    
    public ArrayList<KMIPAttribute> getAttributes(){
        return attributes;
    }

}
