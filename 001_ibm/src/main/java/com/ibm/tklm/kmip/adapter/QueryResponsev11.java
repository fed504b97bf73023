/*
 * Query response for KMIP 1.1 that adds a list of extension information to the base response
 * fields.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;

import java.util.ArrayList;

public class QueryResponsev11 extends QueryResponse {

    /**
     * Null until it is set; the list is stored as passed, not copied.
     */
    protected ArrayList <KMIPv11ExtensionInformation > extensionInformation;

	public QueryResponsev11()
	{}

    public QueryResponsev11(
    	int [] aOperation
    ,   int [] aObjectType
    ,   String aVendorIdentification
    ,   KMIPDataStruct aServerInformation
    ,   String[] aApplicationNamespaces
    ,   ArrayList <KMIPv11ExtensionInformation > aExtensionInformation
    )
    {
    	super(
    		aOperation
       	,   aObjectType
       	,   aVendorIdentification 
       	,   aServerInformation 
       	,   aApplicationNamespaces
       	);
       	// The list goes through the setter rather than a direct field write, so a subclass that
       	// overrides the setter also sees the constructor's value.
       	setExtensionInformation(aExtensionInformation);
    }

	public void setExtensionInformation(ArrayList<KMIPv11ExtensionInformation> extensionInformation) {
		this.extensionInformation = extensionInformation;
	}

	public ArrayList<KMIPv11ExtensionInformation> getExtensionInformation() {
		return extensionInformation;
	}

}
