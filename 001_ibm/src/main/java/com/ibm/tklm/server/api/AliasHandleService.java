/*
 * Exposes alias handle operations by forwarding each call unchanged to the AliasHandleServiceSPI
 * given at construction, returning its result and letting any KLMException propagate. The class
 * keeps no state beyond that SPI reference.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.AliasHandle;
import com.ibm.tklm.server.api.spi.AliasHandleServiceSPI;

public class AliasHandleService implements KLMService {

	private AliasHandleServiceSPI spi;

	AliasHandleService(AliasHandleServiceSPI spi) {
		this.spi = spi;
	}

	public AliasHandle createAliasHandle(AliasHandle aliasHandle) throws KLMException {
		return spi.createAliasHandle(aliasHandle);
	}

	public AliasHandle getAliasHandleByPrefix(String prefixName) throws KLMException {
		return spi.getAliasHandleByPrefix(prefixName);
	}

	/**
	 * Both this method and setAliasHandleCounterOffset take a prefix and a new offset and return a
	 * long. Any difference between them is decided in the SPI, not here.
	 */
	public long updateAliasHandleCounterOffset(String handlePrefix, long newCounterOffsetValue) throws KLMException {
		return spi.updateAliasHandleCounterOffset(handlePrefix, newCounterOffsetValue);
	}

	public long setAliasHandleCounterOffset(String handlePrefix, long newCounterOffsetValue) throws KLMException {
		return spi.setAliasHandleCounterOffset(handlePrefix, newCounterOffsetValue);
	}
	
}
