/*
 * Forwards the seed type string and the instance id length to an InstanceServiceSPI and returns
 * the SKLMInstance it builds, unchanged.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.server.api.spi.InstanceServiceSPI;

public class InstanceService
		implements KLMService
{
	private InstanceServiceSPI spi;
	
	InstanceService(InstanceServiceSPI spi)
	{
		this.spi = spi;
	}
	
	public SKLMInstance getSKLMInstance(String inputSeedType, int instanceIdLength) throws KLMException
	{
		return spi.getSKLMInstance(inputSeedType, instanceIdLength);
	}
}
