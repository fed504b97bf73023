/*
 * Caches one proxy of PendingAutoServiceMBean, made through MBeanLookup on the first getInstance
 * call, and forwards the pending-list, accept and reject calls to it. Accept and reject both name
 * the pair by kmsMachineDeviceUUID.
 */
package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.server.mbeans.PendingAutoServiceMBean;

import java.util.Collection;

/**
 * Client of the pending device MBean (PendingAutoServiceMBean): devices and machine-device pairs
 * that wait to be accepted.
 */
public class PendingAutoService {

	private static PendingAutoService instance;

	private final PendingAutoServiceMBean mbean;

	private PendingAutoService(PendingAutoServiceMBean mbean) {
		this.mbean = mbean;
	}

	/**
	 * Synchronized lazy creation; a failed lookup leaves the field null for the next call.
	 */
	public static synchronized PendingAutoService getInstance() throws KLMException {
		if (instance == null) {
			instance = new PendingAutoService(MBeanLookup.getProxy(PendingAutoServiceMBean.class));
		}
		return instance;
	}

	public Collection<KLMDevice> listPendingDevices(String kldClientUUID) throws KLMException {
		return mbean.listPendingDevices(kldClientUUID);
	}

	public Collection<KLMMachineDevice> listPendingMachineDevices() throws KLMException {
		return mbean.listPendingMachineDevices();
	}

	/**
	 * The int result is the MBean's, returned unchanged; this class gives it no meaning, and
	 * rejectPendingMachineDevice below does the same.
	 */
	public int acceptPendingMachineDevice(KLMMachineDevice relationship, String kmsMachineDeviceUUID)
			throws KLMException {
		return mbean.acceptPendingMachineDevice(relationship, kmsMachineDeviceUUID);
	}

	public int rejectPendingMachineDevice(String kmsMachineDeviceUUID) throws KLMException {
		return mbean.rejectPendingMachineDevice(kmsMachineDeviceUUID);
	}
}
