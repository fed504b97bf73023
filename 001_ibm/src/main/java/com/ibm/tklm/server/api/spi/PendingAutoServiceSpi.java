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
	 * Lists pending devices, narrowed by machine UUID.
	 */
	public abstract Collection<KLMDevice> listPendingDevices(KLMUserSession user, String machineUuid) 
		throws KLMException;

	/**
	 * Paged form; the total count is written into totalCountHolder.
	 */
	public abstract Collection<KLMDevice> listPendingDevices(KLMUserSession user, String machineUuid, int pageNum, int entryCntPerPage, 
			                                                String machineName, Map<String, String> filtersMap, boolean toAsc, CountHolder totalCountHolder)
	 throws KLMException;

	/**
	 * Int return codes report the outcome rather than an exception.
	 */
	public abstract int acceptPendingDevice(KLMUserSession user, String machineUuid, String deviceName,
											String clientPersona)
		throws KLMException;

	/**
	 * Rejects a pending device, addressed by name only.
	 */
	public abstract int rejectPendingDevice(KLMUserSession user, String deviceName) 
		throws KLMException;

	/**
	 * Takes a boxed Boolean, so null is a possible argument.
	 */
	public abstract int setDevicePending(KLMUserSession user, String deviceName, Boolean patchStage) 
		throws KLMException;

	/**
	 * Checks whether the named device is pending.
	 */
	public abstract boolean isDevicePending(KLMUserSession user, String deviceName) 
		throws KLMException;

	/*
	 * 
	 * intermediate service SPI to club up operation with TK 
	 */
	public abstract Collection<KLMMachineDevice> listPendingMachineDevices(KLMUserSession user) 
		throws KLMException;

	/**
	 * The machine-device variants work with KLMMachineDevice objects instead of names.
	 */
	public abstract int acceptPendingMachineDevice(KLMUserSession user, KLMMachineDevice device, String persona) 
		throws KLMException;

	/**
	 * Rejects a pending machine device by name.
	 */
	public abstract int rejectPendingMachineDevice(KLMUserSession user, String deviceName) 
		throws KLMException;

	/**
	 * Checks a pending machine device under an application id.
	 */
	public abstract boolean isMachineDevicePending(KLMUserSession user, KLMMachineDevice curDevice, String applId) 
		throws KLMException;

}
