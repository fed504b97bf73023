/*
 * Forwards MAC generation and verification requests unchanged to the provider object given at
 * construction, and returns that provider's responses. The class adds no checks and no state of
 * its own. Behaviour on null arguments, errors and KLMException therefore depends on the provider.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.MACResponse;
import com.ibm.tklm.common.vobjects.kmip.MACVerifyResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.server.api.spi.KMIPMACSpi;

public class KMIPMACService {

	private KMIPMACSpi spi;
	
	/**
	 * A null provider is stored as given; the first method call then throws NullPointerException.
	 */
	public KMIPMACService(KMIPMACSpi spi) {
		this.spi = spi;
	}
	
	public MACResponse mac(String uniqueIdentifier,
			Parameters cryptographicParameters, byte[] data,
			KLMUserSession session) throws KLMException {
		return spi.mac(uniqueIdentifier, cryptographicParameters, data, session);
	}

	/**
	 * Passes the correlation value and the two indicator flags straight to the matching provider
	 * overload.
	 */
	public MACResponse mac(String uniqueIdentifier,
			Parameters cryptographicParameters, byte[] data,
			byte[] correlationValue, Boolean initIndicator,
			Boolean FinalIndicator, KLMUserSession session)
			throws KLMException {
		return spi.mac(uniqueIdentifier, cryptographicParameters,
				data, correlationValue, initIndicator, FinalIndicator, 
				session);
	}

	public MACVerifyResponse macVerify(String uniqueIdentifier,
			Parameters cryptoParam, byte[] data, byte[] mac,
			KLMUserSession session) throws KLMException {
		return spi.macVerify(uniqueIdentifier, cryptoParam, data, mac, session);
	}

}
