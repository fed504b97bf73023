package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;

/**
 * Base Query response; every field starts null, and a null field means that part was not requested
 * or has no value.
 */
public class QueryResponse {

	protected int operation[] = null;
    protected int objectType[] = null;
    protected String vendorIdentification = null;
    protected KMIPDataStruct serverInformation = null;
    protected String[] applicationNamespaces = null;

    /**
     * Stores the given arrays by reference without copying them.
     */
    public QueryResponse(
    	int [] aOperation
    ,   int [] aObjectType
    ,   String aVendorIdentification
    ,   KMIPDataStruct aServerInformation
    ,   String[] aApplicationNamespaces
    )
    {
        operation = aOperation;
        objectType = aObjectType;
        vendorIdentification = aVendorIdentification; 
        serverInformation = aServerInformation; 
        applicationNamespaces = aApplicationNamespaces;
    }

    public QueryResponse()
	{}

    /**
	 * @param operation the operation to set
	 */
	public void setOperation(int[] operation) {
		this.operation = operation;
	}

	/**
	 * @param objectType the objectType to set
	 */
	public void setObjectType(int[] objectType) {
		this.objectType = objectType;
	}

	/**
	 * @param vendorIdentification the vendorIdentification to set
	 */
	public void setVendorIdentification(String vendorIdentification) {
		this.vendorIdentification = vendorIdentification;
	}

	/**
	 * @param serverInformation the serverInformation to set
	 */
	public void setServerInformation(KMIPDataStruct serverInformation) {
		this.serverInformation = serverInformation;
	}

	/**
	 * @param applicationNamespaces the applicationNamespaces to set
	 */
	public void setApplicationNamespaces(String[] applicationNamespaces) {
		this.applicationNamespaces = applicationNamespaces;
	}

	/**
	 * @return the operation
	 */
	public int[] getOperation() {
		return operation;
	}

	/**
	 * @return the objectType
	 */
	public int[] getObjectType() {
		return objectType;
	}

	/**
	 * @return the vendorIdentification
	 */
	public String getVendorIdentification() {
		return vendorIdentification;
	}

	/**
	 * @return the serverInformation
	 */
	public KMIPDataStruct getServerInformation() {
		return serverInformation;
	}

	/**
	 * @return the applicationNamespaces
	 */
	public String[] getApplicationNamespaces() {
		return applicationNamespaces;
	}
}
