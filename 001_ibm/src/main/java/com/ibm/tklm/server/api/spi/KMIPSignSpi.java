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
	 * Single-call signing and verification keyed by the object oid.
	 */
	public abstract SignResponse sign(String oid, Parameters signParams, byte[] subject, KLMUserSession userSession) throws KLMException;
	public abstract SignVerifyResponse verify(String oid, Parameters signParams, byte[] subject, byte[] signantur, KLMUserSession userSession)
			throws KLMException;

	/**
	 * Multi-part signing. The first and last flags mark the sequence boundaries, and the signer
	 * bytes are passed in.
	 */
	public abstract SignResponse sign(String oid, Parameters signParams, byte[] subject, byte[] signer, Boolean first, Boolean last, KLMUserSession userSession)
			throws KLMException;
	/**
	 * Multi-part verification. It keeps the same first-then-last order as sign.
	 */
	public abstract SignVerifyResponse verify(String oid, Parameters signParams, byte[] subject, byte[] signantur, byte[] signer, Boolean first, Boolean last,
			KLMUserSession userSession) throws KLMException;
}
