/*
 * Passes each alias-handle operation (create, look up by prefix, and the two counter-offset
 * writes) to the DataStoreLocal fetched once in the constructor. Each method logs entry, forwards
 * its arguments unchanged, and turns any exception into a new KLMException that carries only the
 * original message text.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.AliasHandle;
import com.ibm.tklm.server.api.spi.AliasHandleServiceSPI;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

public class AliasHandleServiceImpl extends AliasHandleServiceSPI{

	
	private static String CLASS_NAME = AliasHandleServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	
	
	private DataStoreLocal store = null;
		
	public static final String className = AliasHandleServiceImpl.class.getName();
	
	/**
	 * The store is looked up once per instance and every method below reuses it; a KLMException
	 * from the lookup is thrown out of the constructor.
	 */
	public AliasHandleServiceImpl() throws KLMException
	{
		store = APIUtil.getDataStore();
	}
	 
	@Override
	public AliasHandle createAliasHandle(AliasHandle handle) throws KLMException {
		String methodName="createAliasHandle";
		AliasHandle ret = null;
		debug.entry("klmstoreapi", className, methodName);
		try
		{
			 ret = store.createAliasHandle(handle);
		}
		catch(Exception ex)
		{
			debug.trace("kmipserver", CLASS_NAME, "Fail to create alias handle: ", ex.getMessage());
			throw new KLMException(ex.getMessage());
		}
		return ret;
	}

	
	@Override
	public AliasHandle getAliasHandleByPrefix(String prefix) throws KLMException {
		String methodName="getAliasHandleByPrefix";
		AliasHandle ret = null;
		debug.entry("klmstoreapi", className, methodName);
		try
		{
			ret = store.getAliasHandleByPrefix(prefix);
		}
		catch(Exception ex)
		{
			debug.trace("kmipserver", CLASS_NAME, "Fail to GET alias handle: ", ex.getMessage());
			throw new KLMException(ex.getMessage());
		}
		return ret;
	}
	
	@Override
	public long updateAliasHandleCounterOffset(String prefix, long newCounterOffsetValue) throws KLMException {
		String methodName="updateAliasHandleCounterOffset";
		// The -1 start value is replaced by the store's result on success; on failure the method
		// throws, so -1 comes back only if the store itself returns it.
		long updatedVal = -1;
		debug.entry("klmstoreapi", className, methodName);
		try
		{
			updatedVal = store.updateAliasHandleCounterOffset(prefix, newCounterOffsetValue);
		}
		catch(Exception ex)
		{
			debug.trace("kmipserver", CLASS_NAME, "Fail to Update Alias handle for prefix:"+prefix, ex.getMessage());
			throw new KLMException(ex.getMessage());
		}
		return updatedVal;
	}

	@Override
	public long setAliasHandleCounterOffset(String prefix, long staticCounterOffsetValue) throws KLMException {
		String methodName="setAliasHandleCounterOffset";
		long updatedVal = -1;
		debug.entry("klmstoreapi", className, methodName);
		try
		{
			updatedVal = store.setAliasHandleCounterOffset(prefix, staticCounterOffsetValue);
		}
		catch(Exception ex)
		{
			debug.trace("kmipserver", CLASS_NAME, "Fail to Set Alias handle for prefix:"+prefix, ex.getMessage());
			throw new KLMException(ex.getMessage());
		}
		return updatedVal;
	}

}
