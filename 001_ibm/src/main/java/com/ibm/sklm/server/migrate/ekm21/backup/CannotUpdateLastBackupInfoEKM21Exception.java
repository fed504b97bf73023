/*
 * Exception type, derived from KeyManagerException, with a no-argument constructor and one that
 * passes a cause to the parent constructor.
 */
package com.ibm.sklm.server.migrate.ekm21.backup;

import com.ibm.keymanager.KeyManagerException;

public class CannotUpdateLastBackupInfoEKM21Exception extends
		KeyManagerException {

	private static final long serialVersionUID = 528701891278989925L;
	
	public CannotUpdateLastBackupInfoEKM21Exception() {
		super();
	}
	
	/**
     * CannotUpdateLastBackupInfoEKM21Exception - constructor
     *
     * @param t Throwable
     * 
     */
	public CannotUpdateLastBackupInfoEKM21Exception(Throwable t) {
		super(t);
	}

}
