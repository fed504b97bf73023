/*
 * Gives one cached handle on the config MBean, obtained through MBeanLookup by
 * ConfigServiceMBean's type, and exposes only its rollover list, add and delete calls;
 * listRollOvers returns a raw List.
 */
package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.server.mbeans.ConfigServiceMBean;

import java.util.List;

/**
 * Client of the scheduled rollovers, which the config MBean (ConfigServiceMBean) serves.
 */
public class KeyRollOverService {

	private static KeyRollOverService instance;

	private final ConfigServiceMBean mbean;

	private KeyRollOverService(ConfigServiceMBean mbean) {
		this.mbean = mbean;
	}

	/**
	 * Synchronized lazy creation; a failed lookup throws KLMException and the next call retries.
	 */
	public static synchronized KeyRollOverService getInstance() throws KLMException {
		if (instance == null) {
			instance = new KeyRollOverService(MBeanLookup.getProxy(ConfigServiceMBean.class));
		}
		return instance;
	}

	public List listRollOvers(String type, String deviceTypeName) throws KLMException {
		return mbean.listRollOvers(type, deviceTypeName);
	}

	public void addRollOver(KLMKeyRollOver rollOver) throws KLMException {
		mbean.addRollOver(rollOver);
	}

	public void deleteRollOver(KLMKeyRollOver rollOver) throws KLMException {
		mbean.deleteRollOver(rollOver);
	}
}
