/*
 * Exposes pending-device approval as a WebSphere runtime MBean, forwarding each call to a
 * PendingAutoService that ServiceFactory supplies in the constructor, with null as the first
 * argument. There are two groups of calls. Device-level calls are keyed by device UUID.
 * Machine-device calls take a KLMMachineDevice relationship and a KMS machine-device UUID. The int
 * results of the accept, reject and set calls come back from the service unchanged.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.server.api.PendingAutoService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.mbeans.PendingAutoServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.util.Collection;

public class PendingAutoServiceMBeanImpl extends RuntimeCollaborator implements PendingAutoServiceMBean {

	/**
	 * Static and shared; used here only for the constructor's entry and exit traces.
	 */
	private static KMSDebug debug = KMSDebug.getDebug();

	private PendingAutoService pendingService;

	public PendingAutoServiceMBeanImpl() throws KLMException {
		final String METHOD_NAME = "PendingAutoServiceMBeanImpl";
		// METHOD_NAME is also the start of the trace message, giving "PendingAutoServiceMBeanImpl
		// constructor".
		debug.entry("klmmbean", METHOD_NAME, METHOD_NAME + " constructor");
		pendingService = ServiceFactory.getPendingAutoService();
		debug.exit("klmmbean", METHOD_NAME,
				METHOD_NAME + " constructor this is " + this.toString());
	}

	public Collection<KLMDevice> listPendingDevices(String deviceType) throws KLMException {
		return this.pendingService.listPendingDevices(null, deviceType);
	}

	/**
	 * Accepting a device also sends its type and text; rejecting it needs only the UUID.
	 */
	public int acceptPendingDevice(String deviceUUID, String deviceType, String deviceText) throws KLMException {
		return this.pendingService.acceptPendingDevice(null, deviceUUID, deviceType, deviceText);
	}

	public int rejectPendingDevice(String deviceUUID) throws KLMException {
		return this.pendingService.rejectPendingDevice(null, deviceUUID);
	}

	/**
	 * isPending is a Boolean, so a null reaches the service as is.
	 */
	public int setDevicePending(String deviceUUID, Boolean isPending) throws KLMException {
		return this.pendingService.setDevicePending(null, deviceUUID, isPending);
	}

	public boolean isDevicePending(String deviceUUID) throws KLMException {
		return this.pendingService.isDevicePending(null, deviceUUID);
	}

	public Collection<KLMMachineDevice> listPendingMachineDevices() throws KLMException {
		return this.pendingService.listPendingMachineDevices(null);
	}

	/**
	 * Accept and the pending check need the relationship object as well as the UUID; reject takes
	 * only the UUID.
	 */
	public int acceptPendingMachineDevice(KLMMachineDevice relationship, String kmsMachineDeviceUUID)
			throws KLMException {
		return this.pendingService.acceptPendingMachineDevice(null, relationship, kmsMachineDeviceUUID);
	}

	public int rejectPendingMachineDevice(String kmsMachineDeviceUUID) throws KLMException {
		return this.pendingService.rejectPendingMachineDevice(null, kmsMachineDeviceUUID);
	}

	public boolean isMachineDevicePending(KLMMachineDevice relationship, String kmsMachineDeviceUUID)
			throws KLMException {
		return this.pendingService.isMachineDevicePending(null, relationship, kmsMachineDeviceUUID);
	}
}
