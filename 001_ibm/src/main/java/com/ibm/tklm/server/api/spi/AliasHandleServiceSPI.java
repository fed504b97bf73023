package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.AliasHandle;

/**
 * Service contract for alias handles: a prefix with a counter offset that new aliases are numbered
 * from.
 */
public abstract class AliasHandleServiceSPI {

	public abstract AliasHandle createAliasHandle(AliasHandle handle) throws KLMException;

	public abstract AliasHandle getAliasHandleByPrefix(String prefix) throws KLMException;

	/**
	 * Both offset calls identify the handle by prefix, like getAliasHandleByPrefix, and return a
	 * long.
	 */
	public abstract long updateAliasHandleCounterOffset(String prefix, long newCounterOffsetValue)
			throws KLMException;

	/**
	 * The argument is named static, against new in the update call above.
	 */
	public abstract long setAliasHandleCounterOffset(String prefix, long staticCounterOffsetValue)
			throws KLMException;

}
