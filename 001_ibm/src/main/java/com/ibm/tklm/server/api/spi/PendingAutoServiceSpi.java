package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.util.Collection;
import java.util.Map;

/**
 * Unlike most SPIs here, this does not implement KLMService.
 */
public abstract class PendingAutoServiceSpi {

	/**
	 * Lists pending devices, narrowed by device type.
	 */
	public abstract Collection<KLMDevice> listPendingDevices(KLMUserSession user, String deviceType) 
		throws KLMException;

	/**
	 * Paged form; the total count is written into cntHolder.
	 */
	public abstract Collection<KLMDevice> listPendingDevices(KLMUserSession user, String deviceType, int offset, int count, 
			                                                String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder)
	 throws KLMException;

	/**
	 * Int return codes report the outcome rather than an exception.
	 */
	public abstract int acceptPendingDevice(KLMUserSession user, String deviceUUID, String deviceType,
											String deviceText)
		throws KLMException;

	/**
	 * Rejects a pending device, addressed by UUID only.
	 */
	public abstract int rejectPendingDevice(KLMUserSession user, String deviceUUID) 
		throws KLMException;

	/**
	 * Takes a boxed Boolean, so null is a possible argument.
	 */
	public abstract int setDevicePending(KLMUserSession user, String deviceUUID, Boolean isPending) 
		throws KLMException;

	/**
	 * Checks whether the device with this UUID is pending.
	 */
	public abstract boolean isDevicePending(KLMUserSession user, String deviceUUID) 
		throws KLMException;

	/*
	 * 
	 * intermediate service SPI to club up operation with TK 
	 */
	public abstract Collection<KLMMachineDevice> listPendingMachineDevices(KLMUserSession user) 
		throws KLMException;

	/**
	 * The machine-device variants work with KLMMachineDevice objects or machine-device UUIDs.
	 */
	public abstract int acceptPendingMachineDevice(KLMUserSession user, KLMMachineDevice relationship, String KLMMachineDeviceUUID) 
		throws KLMException;

	/**
	 * Rejects a pending machine device by its machine-device UUID.
	 */
	public abstract int rejectPendingMachineDevice(KLMUserSession user, String KLMMachineDeviceUUID) 
		throws KLMException;

	/**
	 * Checks a pending machine device, given as an object or by its machine-device UUID.
	 */
	public abstract boolean isMachineDevicePending(KLMUserSession user, KLMMachineDevice relationship, String KLMMachineDeviceUUID) 
		throws KLMException;

}
