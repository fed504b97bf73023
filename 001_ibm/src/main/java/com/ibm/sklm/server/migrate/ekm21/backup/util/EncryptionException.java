/*
 * Wraps a message key in a KeyManagerException; the constructors that take arguments pass on only
 * the key and, where one is given, the cause.
 */
package com.ibm.sklm.server.migrate.ekm21.backup.util;

import com.ibm.keymanager.KeyManagerException;

public class EncryptionException extends KeyManagerException {
	
	private static final long serialVersionUID = -4917572102317642395L;
	
	public EncryptionException(String key) {
		super(key);
	}

	public EncryptionException(String key, Object[] args, Throwable t)
	{
		super(key, t);
	}
	
	public EncryptionException(String key, Object[] args)
	{
		super(key);		
	}

}
