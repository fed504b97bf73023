/*
 * Produces random bytes for the KMIP random number operation. The constructor creates one
 * SecureRandom, and every retrieve call reuses it.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.KMIPException;

import java.security.SecureRandom;

/** This SPI is used by the KMIPrng operation.
 *
 */

public class KMIPrngSpi
{
	private SecureRandom kmipRandom;

	public KMIPrngSpi() {
		try {
	       	// Asks for the SHA2DRBG algorithm from the IBMJCEFIPS provider. getInstance throws if
	       	// either one is unavailable.
	       	kmipRandom = SecureRandom.getInstance("SHA2DRBG", "IBMJCEFIPS");
		} catch(Exception e) {
	       	try {
	         	kmipRandom = SecureRandom.getInstance("SHA2DRBG");
	       	} catch (Exception e2) {
	       		kmipRandom = new SecureRandom();
	       	}
	       	kmipRandom = new SecureRandom();
		}
	}


	public byte[] retrieve(Integer length) throws KMIPException
	{
		// A null or negative length is rejected with InvalidFieldException naming the length
		// field, and zero yields an empty array. For example, retrieve(16) returns 16 random
		// bytes.
		if(length == null || length < 0)
			throw new InvalidFieldException("CTGKM1509E", new Object[] {"length"});

       	byte answer[] = new byte[length];
       	kmipRandom.nextBytes(answer);

		return answer;
	}
}
