/*
 * Forwards sign and verify requests unchanged to the KMIPSignSpi given to its constructor and
 * returns the spi's response, adding no checks or state of its own. Each operation has a
 * single-call form and a form that also carries a correlation value and init and final indicators.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.SignResponse;
import com.ibm.tklm.common.vobjects.kmip.SignVerifyResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.server.api.spi.KMIPSignSpi;

public class KMIPSignService implements KLMService
{
    private KMIPSignSpi spi;
    
    /**
     * The spi is stored as given, so a null spi fails with NullPointerException only when a method
     * is called.
     */
    public KMIPSignService(KMIPSignSpi spi)
    {
        this.spi = spi;
    }
    
    public SignResponse sign(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, KLMUserSession userSession) throws KLMException
    {
        return spi.sign(uniqueIdentifier, cryptographicParameters, data, userSession);
    }
    
    public SignVerifyResponse verify(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] signature, KLMUserSession userSession) throws KLMException
    {
        return spi.verify(uniqueIdentifier, cryptographicParameters, data, signature, userSession);
    }

	/**
	 * correlationValue, initIndicator and finalIndicator are passed through untouched for
	 * multi-part use; how they are interpreted, and what null means for them, is left to the spi.
	 */
	public SignResponse sign(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] correlationValue, Boolean initIndicator,
			Boolean finalIndicator, KLMUserSession userSession) throws KLMException 
	{
		return spi.sign(uniqueIdentifier, cryptographicParameters, data, correlationValue, initIndicator, finalIndicator, userSession);
	}

	public SignVerifyResponse verify(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] signature,
			byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KLMUserSession userSession)
			throws KLMException 
	{
		return spi.verify(uniqueIdentifier, cryptographicParameters, data, signature, correlationValue, initIndicator, finalIndicator, userSession);
	}
}
