/*
 * Declares the abstract key server status calls, each returning a TklmKeyServerStatus or throwing
 * KLMException; implementations plug in through the KLMService type.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;
import com.ibm.tklm.server.api.KLMService;

import javax.servlet.http.HttpSession;

public abstract class KeyServerServiceSpi implements KLMService {

	// -- keyserver status calls

	public abstract TklmKeyServerStatus getKeyServerStatus() throws KLMException;

	/**
	 * Unlike the no-argument form, this one receives the caller's user session and HTTP session.
	 */
	public abstract TklmKeyServerStatus getKeyServerStatus(KLMUserSession user,
			HttpSession session) throws KLMException;

	public abstract TklmKeyServerStatus getKeyServerStatusForUI()
			throws KLMException;

}
