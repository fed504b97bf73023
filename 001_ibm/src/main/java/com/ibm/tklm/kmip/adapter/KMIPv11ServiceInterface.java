/*
 * Extends the base service contract with operations and overloads used for KMIP 1.1: discover
 * versions, a locate that also takes an object group member, a query with storage status and
 * attribute flags, and rekeying a key pair. The base locate and query overloads still exist
 * alongside these, so an implementing class must provide both forms.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;

import java.util.ArrayList;

/**
 * rekeyKeyPair has no byte-array form here and takes the private key identifier, a boxed offset,
 * three name and attribute pairs and add and delete lists, matching the shape of createKeyPair.
 */
public interface KMIPv11ServiceInterface extends KMIPServiceInterface {
	
	// Discover Versions
	public ArrayList<KMIPProtocolVersion> discoverVersions(ArrayList<KMIPProtocolVersion> protocolVersions,
																  KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 
	
	/**
	 * Both forms return a list of KMIPProtocolVersion; the typed form takes the client's list of
	 * versions as input.
	 */
	public ArrayList<KMIPProtocolVersion> discoverVersions(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension extension) throws KMIPException, KMIPPendingException; 
	
	// Locate: 
	public String[] locate(Integer maximumItems, Integer storageStatusMask, Integer objectGroupMember, KMIPAttribute[] attributes, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPPendingException, KMIPException; 

	// Query: 
	public QueryResponse query(boolean queryFunctions, boolean queryObjectTypes, boolean queryVendorID, boolean queryServerInfo,
			boolean queryStorageStatus, boolean queryAttributes,
			KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 
	
	/**
	 * Redeclares the base byte-array query with the same signature, so implementations serve it
	 * once for both interfaces.
	 */
	@Override
	public QueryResponse query(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// ReKeyKeyPair
	public RekeyKeyPairResponse rekeyKeyPair(String privateKeyUniqueIdentifier, Integer offset, 
			Name[] publicKeyNames, KMIPAttribute[] publicKeyAttributes, 
			Name[] privateKeyNames, KMIPAttribute[] privateKeyAttributes,
			Name[] commonNames, KMIPAttribute[] commonAttributes,
			ArrayList<KMIPAttribute> additionalAttributes, 
			ArrayList<KMIPAttribute> deleteAttributes, 
			KMIPSessionContext context, KMIPMessageExtension kmipExtension) 
					throws KMIPException, KMIPPendingException; 

}
