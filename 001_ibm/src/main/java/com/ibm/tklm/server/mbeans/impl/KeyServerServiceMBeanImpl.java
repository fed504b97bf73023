package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;
import com.ibm.tklm.server.api.KeyServerService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.mbeans.KeyServerServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

/**
 * MBean facade over the key server service; every call delegates to the service obtained once at
 * construction.
 */
public class KeyServerServiceMBeanImpl extends RuntimeCollaborator implements KeyServerServiceMBean {

	private KeyServerService service;

	/**
	 * Construct the MBean
	 * 
	 * @throws KLMException
	 */
	public KeyServerServiceMBeanImpl() throws KLMException {
		service = ServiceFactory.getKeyServerService();
	}

	@Override
	public TklmKeyServerStatus getKeyServerStatus() throws KLMException {
		// Both arguments are passed as null, so the status is requested without a user session or
		// filter.
		return service.getKeyServerStatus(null, null);
	}

	/**
	 * Return the status of key servers.
	 * 
	 * @return an TklmKeyServerStatus object containing the list of all the key
	 *         servers and their status.
	 * @exception KLMException
	 *                is thrown to indicate an error.
	 */
	@Override
	public TklmKeyServerStatus getKeyServerStatusForUI() throws KLMException {
		return service.getKeyServerStatusForUI();
	}

}
