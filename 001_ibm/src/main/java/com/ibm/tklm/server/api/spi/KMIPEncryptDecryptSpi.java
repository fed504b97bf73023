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
	 * Single-call encryption and decryption using the object oid, crypto parameters and iv.
	 */
	public abstract EncryptResponse encrypt(String oid, Parameters cryptoParams, byte[] iv, byte[] plaintext, KLMUserSession userSession) throws KLMException;
	public abstract DecryptResponse decrypt(String oid, Parameters cryptoParams, byte[] iv, byte[] ciphertext, KLMUserSession userSession) throws KLMException;

	/**
	 * Multi-part form. The first and last flags mark the first and final parts of a sequence, and
	 * additionalData is passed in.
	 */
	public abstract EncryptResponse encrypt(String oid, Parameters cryptoParams, byte[] iv,
			byte[] plaintext, byte[] additionalData, Boolean first, Boolean last, KLMUserSession userSession) throws KLMException;
	/**
	 * Multi-part decryption. The authenticated tag is passed apart from the ciphertext.
	 */
	public abstract DecryptResponse decrypt(String oid, Parameters cryptoParams, byte[] iv, byte[] authenticatedCiphertext,
			byte[] authenticatedTag, Boolean first, Boolean last, KLMUserSession userSession) throws KLMException;
}
