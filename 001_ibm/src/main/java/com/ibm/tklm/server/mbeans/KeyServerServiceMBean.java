/*
 * Declares two management calls returning TklmKeyServerStatus, one general and one named for the
 * UI; both can throw KLMException.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;

public interface KeyServerServiceMBean {
	public static final String ID = "KeyServerServiceMBeanId";

	TklmKeyServerStatus getKeyServerStatus() throws KLMException;
	TklmKeyServerStatus getKeyServerStatusForUI() throws KLMException;
}
