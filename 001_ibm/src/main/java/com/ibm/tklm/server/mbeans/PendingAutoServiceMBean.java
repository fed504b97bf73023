/*
 * Declares management operations for devices and machine-device relationships held as pending:
 * listing them, accepting or rejecting them, and setting or testing a device's pending flag.
 * MBeansServlet activates this bean under the ID held in ID. The accept, reject and set calls
 * return an int whose meaning the interface leaves to the implementation.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;

import java.util.Collection;

public interface PendingAutoServiceMBean {

	public static final String ID = "PendingAutoServiceMBeanId";
	
	
	public abstract Collection<KLMDevice> listPendingDevices( String deviceType)
			throws KLMException;

	public abstract int acceptPendingDevice( String deviceUUID,
			String deviceType, String deviceText)
			throws KLMException;

	public abstract int rejectPendingDevice( String deviceUUID)
			throws KLMException;
	public abstract int setDevicePending( String deviceUUID, Boolean isPending)
	throws KLMException;

	public abstract boolean isDevicePending( String deviceUUID)
			throws KLMException;


	public abstract Collection<KLMMachineDevice> listPendingMachineDevices()
			throws KLMException;

	/**
	 * A relationship is given both as an object and as its UUID, the same pair that
	 * isMachineDevicePending takes.
	 */
	public abstract int acceptPendingMachineDevice(KLMMachineDevice relationship,
			String kmsMachineDeviceUUID) throws KLMException;

	public abstract int rejectPendingMachineDevice(String kmsMachineDeviceUUID)
			throws KLMException;

	public abstract boolean isMachineDevicePending(
			KLMMachineDevice relationship, String kmsMachineDeviceUUID)
			throws KLMException;

}
