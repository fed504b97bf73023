package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.vobjects.kmip.DecryptResponse;
import com.ibm.tklm.common.vobjects.kmip.EncryptResponse;
import com.ibm.tklm.common.vobjects.kmip.Hashv12Response;
import com.ibm.tklm.common.vobjects.kmip.MACResponse;
import com.ibm.tklm.common.vobjects.kmip.MACVerifyResponse;
import com.ibm.tklm.common.vobjects.kmip.SignResponse;
import com.ibm.tklm.common.vobjects.kmip.SignVerifyResponse;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;

/**
 * Adds the 1.2 operations to the 1.1 set: random number retrieve and seed, sign and verify,
 * encrypt and decrypt, hash, and MAC with its verification. In the shown implementation all of
 * these except hash need interop mode.
 */
public interface KMIPv12ServiceInterface extends KMIPv11ServiceInterface {

	/**
	 * This method should be used to retrieve information from KMIP server 
	 * Note: Query operation is same as KMIPv11, just adding additional attribute which needs to be retrieved 
	 * 
	 * @param res
	 * @param operations
	 * @param objectTypes
	 * @param serverInfo
	 * @param applicationNamespaces
	 * @param extensionList
	 * @param extensionMap
	 * @param attestationTypes
	 * @param context
	 * @param ext
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public void query(QueryResponsev12 res, boolean operations, boolean objectTypes, boolean serverInfo, boolean applicationNamespaces, boolean extensionList, boolean extensionMap,
			 boolean attestationTypes, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;
	
	/**
	 * This method should be used to generate random bits
	 * 
	 * @param dataLength
	 * @param context
	 * @param ext
	 * @return random data
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public byte[] rngRetrieve(Integer dataLength, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;

	/**
	 * This method should be used to seed bits
	 * @param data
	 * @param context
	 * @param ext
	 * @return amount of seed data accepted
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public int rngSeed(byte[] data, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;

	/**
	 * Sign method to oversee signing a message
	 * @param uniqueIdentifier
	 * @param cryptographicParameters
	 * @param data
	 * @param context
	 * @param ext
	 * @return SignResponse contains the signature
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public SignResponse sign(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;

	/**
	 * Verify the signed message
	 * @param uniqueIdentifier
	 * @param cryptographicParameters
	 * @param data
	 * @param signature
	 * @param context
	 * @param ext
	 * @return SignVerifyResponse contains the verification result
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public SignVerifyResponse verify(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] signature,
			KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;

	/**
	 * Encrypt the data provided by the client
	 * 
	 * @param uniqueIdentifier
	 * @param cryptographicParameters
	 * @param data
	 * @param ivCounterNonce
	 * @param context
	 * @param ext
	 * @return encrypted data
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public EncryptResponse encrypt(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] ivCounterNonce,
			KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;

	/**
	 * Decrypt the data provided by the client
	 * 
	 * @param uniqueIdentifier
	 * @param cryptographicParameters
	 * @param data
	 * @param ivCounterNonce
	 * @param context
	 * @param ext
	 * @return decrypted data
	 * @throws KMIPException
	 */
	public DecryptResponse decrypt(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] ivCounterNonce,
			KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException;
	
	/**
	 * Hash the data provided by the client
	 * 
	 * @param cryptographicParameters
	 * @param data
	 * @param context
	 * @param ext
	 * @return Hashv12Response contains hashed data
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public Hashv12Response hash(CryptographicParametersv12 cryptographicParameters, byte[] data, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException,
			KMIPPendingException;

	/**
	 * MAC the data provided by the client
	 * 
	 * @param uniqueIdentifier
	 * @param cryptographicParameters
	 * @param data
	 * @param context
	 * @param ext
	 * @return MACResponse contains the mac value
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public MACResponse mac(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;

	/**
	 * Verify the MAC
	 * @param uniqueIdentifier
	 * @param cryptographicParameters
	 * @param data
	 * @param mac
	 * @param context
	 * @param ext
	 * @return MACVerifyResponse contains the verification result
	 * @throws KMIPException
	 * @throws KMIPPendingException
	 */
	public MACVerifyResponse macVerify(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] mac,
			KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;
}
