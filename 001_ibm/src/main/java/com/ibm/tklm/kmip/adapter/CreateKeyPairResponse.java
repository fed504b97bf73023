/*
 * Holds a create-key-pair result as two parallel halves, one for the private key and one for the
 * public key. Each half has a unique identifier and a list of changed attributes. All four values
 * are fixed by the constructor and read back through getters.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;

import java.util.ArrayList;

public class CreateKeyPairResponse {
    
    /**
     * The constructor does not take or assign an object type.
     */
    private int objectType;
    private String privateKeyUniqueIdentifier;
    private String publicKeyUniqueIdentifier;
    private ArrayList<KMIPAttribute> privateKeyChangedAttributes;
    private ArrayList<KMIPAttribute> publicKeyChangedAttributes;
    
    /**
     * Both identifiers are Strings and both lists share one type, so callers must keep the
     * private-then-public argument order; a swap would not be caught at compile time.
     */
    public CreateKeyPairResponse(String aPrivateKeyUniqueIdentifier, String aPublicKeyUniqueIdentifier, ArrayList<KMIPAttribute> aPrivateKeyChangedAttributes, ArrayList<KMIPAttribute> aPublicKeyChangedAttributes) {
        privateKeyUniqueIdentifier = aPrivateKeyUniqueIdentifier;
        publicKeyUniqueIdentifier = aPublicKeyUniqueIdentifier;
        privateKeyChangedAttributes = aPrivateKeyChangedAttributes;
        publicKeyChangedAttributes = aPublicKeyChangedAttributes;
    }
    
    public int getObjectType() {
        return objectType;
    }
    
    public String getPrivateKeyUniqueIdentifier(){
        return privateKeyUniqueIdentifier;
    }
    
    public String getPublicKeyUniqueIdentifier(){
        return publicKeyUniqueIdentifier;
    }
    
    public ArrayList<KMIPAttribute> getPrivateKeyChangedAttributes(){
        return privateKeyChangedAttributes;
    }

    public ArrayList<KMIPAttribute> getPublicKeyChangedAttributes(){
        return publicKeyChangedAttributes;
    }

}
