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
	 * MAC and MAC verification keyed by the object oid.
	 */
	public abstract MACResponse mac(String oid, Parameters macParams, byte[] subject, KLMUserSession userSession) throws KLMException;
	public abstract MACVerifyResponse macVerify(String oid, Parameters macParams, byte[] subject, byte[] mac, KLMUserSession userSession)
			throws KLMException;

	/**
	 * Multi-part MAC. Note that last comes before first in this signature, so argument order
	 * matters.
	 */
	public abstract MACResponse mac(String oid, Parameters macParams, byte[] subject, byte[] algo, Boolean last, Boolean first, KLMUserSession userSession)
			throws KLMException;
}
