/*
 * Caches one proxy of KeyServerServiceMBean, found through MBeanLookup on the first getInstance
 * call, and forwards the single status request to it.
 */
package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;
import com.ibm.tklm.server.mbeans.KeyServerServiceMBean;

/**
 * Client of the key server MBean (KeyServerServiceMBean): the status of the listeners.
 */
public class KeyServerService {

	private static KeyServerService instance;

	private final KeyServerServiceMBean mbean;

	private KeyServerService(KeyServerServiceMBean mbean) {
		this.mbean = mbean;
	}

	/**
	 * Synchronized so only one proxy is built; on lookup failure the field stays null.
	 */
	public static synchronized KeyServerService getInstance() throws KLMException {
		if (instance == null) {
			instance = new KeyServerService(MBeanLookup.getProxy(KeyServerServiceMBean.class));
		}
		return instance;
	}

	public TklmKeyServerStatus getKeyServerStatusForUI() throws KLMException {
		return mbean.getKeyServerStatusForUI();
	}
}
