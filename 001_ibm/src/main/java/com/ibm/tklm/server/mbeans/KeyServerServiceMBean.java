package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;

/**
 * Management interface reporting key server status.
 */
public interface KeyServerServiceMBean {
	/**
	 * The ID value differs from the interface name, unlike most IDs in this package.
	 */
	public static final String ID = "tklmKeyServerMBeanId";

	TklmKeyServerStatus getKeyServerStatus() throws KLMException;
	/**
	 * A second status call meant for the user interface.
	 */
	TklmKeyServerStatus getKeyServerStatusForUI() throws KLMException;
}
