package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.SKLMInstance;

/**
 * Resolves the instance from an input seed type and an instance id length. No user session is
 * taken.
 */
public abstract class InstanceServiceSPI {

	public abstract SKLMInstance getSKLMInstance(String inputSeedType, int instanceIdLength)
			throws KLMException;
}
