package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMService;

/**
 * Registers a number of key, certificate or key pair objects for a client, by algorithm, name
 * prefix and usage mask.
 */
public interface KMTObjectServiceSpi extends KLMService {

	/**
	 * Unlike the other two methods, this one takes no session but does take a key length.
	 */
	public abstract void addSymmetricKeyKMTObject(String clientName, int numberOfObjects,
			String algoType, String keyLength, String prefixName, String cryptoUsageMask)
			throws KLMException;

	public abstract void addCertificateKMTObject(KLMUserSession userSession,
			String clientName, int numberOfObjects, String algoType, String prefixName, String cryptoUsageMask)
			throws KLMException;

	public abstract void addKeyPairKMTObject(KLMUserSession userSession,
			String clientName, int numberOfObjects, String algoType, String prefixName, String cryptoUsageMask)
			throws KLMException;
}
