package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.MACResponse;
import com.ibm.tklm.common.vobjects.kmip.MACVerifyResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;

/** This SPI is used by the KMIPMAC operations.
 *
 */

public abstract class KMIPMACSpi {
	/**
	 * MAC and MAC verification keyed by the object's unique identifier.
	 */
	public abstract MACResponse mac(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, KLMUserSession userSession) throws KLMException;
	public abstract MACVerifyResponse macVerify(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] mac, KLMUserSession userSession)
			throws KLMException;

	/**
	 * Multi-part MAC. The init and final indicators mark the first and final parts of a sequence,
	 * and the correlation value links the parts.
	 */
	public abstract MACResponse mac(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KLMUserSession userSession)
			throws KLMException;
}
