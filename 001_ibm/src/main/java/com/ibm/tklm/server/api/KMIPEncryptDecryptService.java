package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DecryptResponse;
import com.ibm.tklm.common.vobjects.kmip.EncryptResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.server.api.spi.KMIPEncryptDecryptSpi;

/**
 * Thin facade: every call is forwarded unchanged to the SPI given at construction, and a null SPI
 * fails on first use.
 */
public class KMIPEncryptDecryptService implements KLMService {

	private KMIPEncryptDecryptSpi spi;
	
	public KMIPEncryptDecryptService(KMIPEncryptDecryptSpi spi) {
		this.spi = spi;
	}
	
	/**
	 * 
	 * @param uniqueIdentifier a String
	 * @param cryptographicParameters a com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters
	 * @param data a byte[]
	 * @param ivCounterNonce a byte[]
	 * @param session a com.ibm.tklm.common.vobjects.KLMUserSession
	 * @return the com.ibm.tklm.common.vobjects.kmip.EncryptResponse object
	 * @throws KLMException
	 */
	public EncryptResponse encrypt(String uniqueIdentifier,
			Parameters cryptographicParameters, byte[] data,
			byte[] ivCounterNonce, KLMUserSession session) 
	throws KLMException {
		// Single-shot form without correlation or init/final indicators.
		return spi.encrypt(uniqueIdentifier, cryptographicParameters, data, ivCounterNonce, session);
	}

	/**
	 * 
	 * @param uniqueIdentifier a String
	 * @param cryptographicParameters a com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters
	 * @param data a byte[]
	 * @param ivCounterNonce a byte[]
	 * @param session a com.ibm.tklm.common.vobjects.KLMUserSession
	 * @return the com.ibm.tklm.common.vobjects.kmip.DecryptResponse object
	 * @throws KLMException
	 */
	public DecryptResponse decrypt(String uniqueIdentifier,
			Parameters cryptographicParameters, byte[] data,
			byte[] ivCounterNonce, KLMUserSession session) 
	throws KLMException {
		// Single-shot counterpart of the decrypt below; arguments are forwarded as is.
		return spi.decrypt(uniqueIdentifier, cryptographicParameters, data, ivCounterNonce, session);
	}

	/**
	 * 
	 * @param uniqueIdentifier a String
	 * @param cryptographicParameters a com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters
	 * @param data a byte[]
	 * @param ivCounterNonce a byte[]
	 * @param correlationValue a byte[]
	 * @param initIndicator a Boolean
	 * @param FinalIndicator a Boolean
	 * @param session a com.ibm.tklm.common.vobjects.KLMUserSession
	 * @return the com.ibm.tklm.common.vobjects.kmip.EncryptResponse object
	 * @throws KLMException
	 */
	public EncryptResponse encrypt(String uniqueIdentifier,
			Parameters cryptographicParameters, byte[] data,
			byte[] ivCounterNonce, byte[] correlationValue,
			Boolean initIndicator, Boolean FinalIndicator,
			KLMUserSession session) 
				throws KLMException {
		
		// Multi-part form: correlationValue and the init/final indicators are passed through so
		// the SPI can tie calls of one stream together.
		return spi.encrypt(uniqueIdentifier, cryptographicParameters, data, ivCounterNonce, 
				correlationValue, initIndicator, FinalIndicator, session);
	}

	/**
	 * 
	 * @param uniqueIdentifier a String
	 * @param cryptographicParameters a com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters
	 * @param data a byte[]
	 * @param ivCounterNonce a byte[]
	 * @param correlationValue a byte[]
	 * @param initIndicator a Boolean
	 * @param FinalIndicator a Boolean
	 * @param session a com.ibm.tklm.common.vobjects.KLMUserSession
	 * @return the com.ibm.tklm.common.vobjects.kmip.DecryptResponse object
	 * @throws KLMException
	 */
	public DecryptResponse decrypt(String uniqueIdentifier,
			Parameters cryptographicParameters, byte[] data,
			byte[] ivCounterNonce, byte[] correlationValue,
			Boolean initIndicator, Boolean FinalIndicator,
			KLMUserSession session) 
				throws KLMException {
		// Multi-part decrypt, forwarded unchanged; the Boolean indicators may be null and are not
		// checked here.
		return spi.decrypt(uniqueIdentifier, cryptographicParameters, data, ivCounterNonce, 
				correlationValue, initIndicator, FinalIndicator, session);
	}

}
