package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMService;

/**
 * Registers key, certificate and key pair objects by uuid, rowid, name, encoding and type.
 */
public interface KMTObjectServiceSpi extends KLMService {

	/**
	 * Unlike the other two methods, this one takes no session but does take a state.
	 */
	public abstract void addSymmetricKeyKMTObject(String uuid, int rowid,
			String name, String encoding, String type, String state)
			throws KLMException;

	public abstract void addCertificateKMTObject(KLMUserSession userSession,
			String uuid, int rowid, String name, String encoding, String type)
			throws KLMException;

	public abstract void addKeyPairKMTObject(KLMUserSession userSession,
			String uuid, int rowid, String name, String encoding, String type)
			throws KLMException;
}
