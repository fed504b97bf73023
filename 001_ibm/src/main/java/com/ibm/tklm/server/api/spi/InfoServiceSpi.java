/*
 * Declares one query that returns version information as a Versions object for the given user
 * session.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.Versions;
import com.ibm.tklm.server.api.KLMService;

public abstract class InfoServiceSpi implements KLMService {

	public abstract Versions getVersions(KLMUserSession userSession)
			throws KLMException;
}
