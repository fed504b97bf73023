package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DecryptResponse;
import com.ibm.tklm.common.vobjects.kmip.EncryptResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;

/** This SPI is used by KMIPEncrypt and KMIPDecrypt operations.
 *
 */


public abstract class KMIPEncryptDecryptSpi {
	/**
	 * Single-call encryption and decryption using the object's unique identifier, cryptographic
	 * parameters and IV/counter/nonce.
	 */
	public abstract EncryptResponse encrypt(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] ivCounterNonce, KLMUserSession userSession) throws KLMException;
	public abstract DecryptResponse decrypt(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] ivCounterNonce, KLMUserSession userSession) throws KLMException;

	/**
	 * Multi-part form. The init and final indicators mark the first and final parts of a sequence,
	 * and the correlation value links the parts.
	 */
	public abstract EncryptResponse encrypt(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data,
			byte[] ivCounterNonce, byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KLMUserSession userSession) throws KLMException;
	/**
	 * Multi-part decryption, with the same correlation value and indicators as encrypt.
	 */
	public abstract DecryptResponse decrypt(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] ivCounterNonce,
			byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KLMUserSession userSession) throws KLMException;
}
