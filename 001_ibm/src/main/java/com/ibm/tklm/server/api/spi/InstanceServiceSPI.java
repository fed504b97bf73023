package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.SKLMInstance;

/**
 * Resolves an instance from a host and port. No user session is taken.
 */
public abstract class InstanceServiceSPI {

	public abstract SKLMInstance getSKLMInstance(String httpHost, int port)
			throws KLMException;
}
