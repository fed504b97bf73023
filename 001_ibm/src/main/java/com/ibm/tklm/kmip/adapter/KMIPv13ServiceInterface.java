package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.vobjects.kmip.DecryptResponse;
import com.ibm.tklm.common.vobjects.kmip.EncryptResponse;
import com.ibm.tklm.common.vobjects.kmip.Hashv12Response;
import com.ibm.tklm.common.vobjects.kmip.MACResponse;
import com.ibm.tklm.common.vobjects.kmip.SignResponse;
import com.ibm.tklm.common.vobjects.kmip.SignVerifyResponse;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;

/**
 * Extends the 1.2 set with richer query and locate and with multi-part forms of the crypto
 * operations. The init and final indicators and the correlation value carry a multi-part operation
 * across requests. These are overloads, so the single-call 1.2 forms stay part of this interface.
 */
public interface KMIPv13ServiceInterface extends KMIPv12ServiceInterface {

	
	/**
	 * This method should be used to retrieve information from KMIP server
	 * 
	 * @param res Query response
	 * @param operations list of all operation supported by KMIP server
	 * @param objectTypes list of all objects supported by KMIP server
	 * @param serverInfo information about KMIP server
	 * @param applicationNamespaces
	 * @param extensionList
	 * @param extensionMap
	 * @param attestationTypes
	 * @param rngParameters
	 * @param validations
	 * @param profiles
	 * @param capabilities
	 * @param clientRegistrationMethods
	 * @param context session context of KMIP session
	 * @param ext Extension information (protocol version and other information provided in message header)
	 * @throws KMIPException on any failure of operation
	 * @throws KMIPPendingException 
	 * 
	 */
	public void query(QueryResponsev13 res, boolean operations, boolean objectTypes, boolean serverInfo, boolean applicationNamespaces, boolean extensionList, boolean extensionMap,
			boolean attestationTypes, boolean rngParameters, boolean validations, boolean profiles, boolean capabilities, boolean clientRegistrationMethods, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;

	/**
	 * Locate managed objects matching the given attributes
	 * 
	 * @param res
	 * @param maximumItems
	 * @param offsetItems
	 * @param storageStatusMask
	 * @param attributes
	 * @param objectGroupMember
	 * @param context
	 * @param ext
	 * @throws KMIPPendingException
	 * @throws KMIPException
	 */
	public void locate(LocateResponsev13 res, Integer maximumItems, Integer offsetItems, Integer storageStatusMask, KMIPAttribute[] attributes, Integer objectGroupMember, KMIPSessionContext context, KMIPMessageExtension ext)	throws KMIPPendingException, KMIPException;

	/**
	 * This method should be used to encrypt data provided by clients
	 * 
	 * @param uniqueIdentifier
	 * @param cryptographicParameters
	 * @param data
	 * @param ivCounterNonce
	 * @param authenticatedData
	 * @param initIndicator
	 * @param finalIndicator
	 * @param context
	 * @param ext
	 * @return EncryptResponse
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public EncryptResponse encrypt(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] ivCounterNonce, byte[] authenticatedData, Boolean initIndicator, Boolean finalIndicator, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;

	/**
	 * This method should be used to decrypt data provided by clients
	 * 
	 * @param uniqueIdentifier
	 * @param cryptographicParameters
	 * @param data
	 * @param ivCounterNonce
	 * @param authenticatedData
	 * @param initIndicator
	 * @param finalIndicator
	 * @param context
	 * @param ext
	 * @return DecryptResponse
	 * @throws KMIPException
	 */
	public DecryptResponse decrypt(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] ivCounterNonce, byte[] authenticatedData, Boolean initIndicator, Boolean finalIndicator, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException;
	
	/**
	 * This method should be used to hash to provide hashed data
	 * 
	 * @param cryptographicParameters
	 * @param data
	 * @param correlationValue
	 * @param initIndicator
	 * @param finalIndicator
	 * @param context
	 * @param ext
	 * @return Hashv12Response
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public Hashv12Response hash(CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;
	
	/**
	 * This method should be used to sign to provide signed data 
	 * 
	 * @param uniqueIdentifier
	 * @param cryptographicParameters
	 * @param data
	 * @param correlationValue
	 * @param initIndicator
	 * @param finalIndicator
	 * @param context
	 * @param ext
	 * @return SignResponse
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public SignResponse sign(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;
	
	/**
	 * This method should be used to verify signed data 
	 * 
	 * @param uniqueIdentifier
	 * @param cryptographicParameters
	 * @param data
	 * @param signature
	 * @param correlationValue
	 * @param initIndicator
	 * @param finalIndicator
	 * @param context
	 * @param ext
	 * @return SignVerifyResponse
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public SignVerifyResponse verify(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] signature, byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;
	
	/**
	 * This method should be used to MAC to provide MAC for the provided data
	 * 
	 * @param uniqueIdentifier
	 * @param cryptographicParameters
	 * @param data
	 * @param correlationValue
	 * @param initIndicator
	 * @param finalIndicator
	 * @param context
	 * @param ext
	 * @return MACResponse
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public MACResponse mac(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;
	
}
