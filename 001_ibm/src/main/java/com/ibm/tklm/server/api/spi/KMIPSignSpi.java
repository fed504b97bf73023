package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.SignResponse;
import com.ibm.tklm.common.vobjects.kmip.SignVerifyResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;

/** This SPI is used by the KMIPSign operations.
 *
 */

public abstract class KMIPSignSpi {
	/**
	 * Single-call signing and verification keyed by the object's unique identifier.
	 */
	public abstract SignResponse sign(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, KLMUserSession userSession) throws KLMException;
	public abstract SignVerifyResponse verify(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] signature, KLMUserSession userSession)
			throws KLMException;

	/**
	 * Multi-part signing. The init and final indicators mark the sequence boundaries, and the
	 * correlation value links the parts.
	 */
	public abstract SignResponse sign(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KLMUserSession userSession)
			throws KLMException;
	/**
	 * Multi-part verification. It keeps the same init-then-final order as sign.
	 */
	public abstract SignVerifyResponse verify(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] signature, byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator,
			KLMUserSession userSession) throws KLMException;
}
