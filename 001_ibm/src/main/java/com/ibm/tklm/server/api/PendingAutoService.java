package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.PendingAutoServiceSpi;

import java.util.Collection;
import java.util.Map;

/*
 * Service class to represent the pending auto workflows provided by TKLM
 */
public class PendingAutoService implements KLMService{
	/**
	 * Every pending workflow delegates here; this class keeps no state of its own.
	 */
	private PendingAutoServiceSpi spi; 	
	
	
	public PendingAutoService(PendingAutoServiceSpi spi){
		this.spi = spi;

	}
	
	/**
	 * 
	 * List all pending devices 
	 * 
	 * @param pUserSession A valid user session
	 * @throws KLMException
	 */
	public Collection<KLMDevice> listPendingDevices(KLMUserSession pUserSession, String pDeviceType) throws KLMException
	{
		// pDeviceType narrows the list, and how null is treated is left to the provider.
		return spi.listPendingDevices(pUserSession, pDeviceType);
	}
	
	/**
	 * List all pending devices filtering them as needed
	 * 
	 * @param user A valid user session
	 * @throws KLMException
	 */
	public Collection<KLMDevice> listPendingDevices(KLMUserSession user, String deviceType, int offset, int count, String sortCol,
			         Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException
    {
		// Paging and filter arguments pass through unchecked. cntHolder is filled only when
		// needCount is true.
		return spi.listPendingDevices(user, deviceType, offset, count, sortCol, filters, needCount, cntHolder);
    }

	
	/**
	 * Accept a pending device.
	 * 
	 * @param pUserSession A valid user session
	 * @param pDeviceUUID The device UUID to be accepted
	 * @throws KLMException
	 */
	public int acceptPendingDevice(KLMUserSession pUserSession, String pDeviceUUID, String pDeviceType, String pDeviceText) throws KLMException
	{
		// The int result comes straight from the provider; its meaning is not interpreted here.
		return spi.acceptPendingDevice(pUserSession, pDeviceUUID, pDeviceType, pDeviceText);
	}
	
	
	/**
	 * Reject a pending device.
	 * 
	 * @param pUserSession A valid user session
	 * @param pDeviceUUID The device UUID to be rejected
	 * @throws KLMException
	 */
	public int rejectPendingDevice(KLMUserSession pUserSession, String pDeviceUUID) throws KLMException
	{
		return spi.rejectPendingDevice(pUserSession, pDeviceUUID);
	}
	

	/**
	 * Set the pending status of a device
	 * 
	 * @param pUserSession A valid user session
	 * @param pDeviceUUID The device UUID
	 * @param pIsPending The status to set
	 * @throws KLMException In case of error while updating the status
	 */
	public int setDevicePending(KLMUserSession pUserSession, String pDeviceUUID, Boolean pIsPending) throws KLMException
	{
		// A Boolean is passed, so null reaches the provider, unlike a primitive.
		return spi.setDevicePending(pUserSession, pDeviceUUID, pIsPending);
	}
	/**
	 * Return true if device is in pending state, false otherwise
	 * 
	 * @param pUserSession The requester user session
	 * @param pDeviceUUID The device UUID
	 * @return True if a device is pending, false otherwise
	 * @throws KLMException
	 */
	public boolean isDevicePending(KLMUserSession pUserSession, String pDeviceUUID) throws KLMException
	{
		return spi.isDevicePending(pUserSession, pDeviceUUID);
	}
	

	/*
	 * Machine device pending relationships
	 * 
	 * List all pending relationships (without filtering)
	 * 
	 * @param pUserSession The user session 
	 * 
	 * @return List of MachineDevices currently in pending state
	 */
	public Collection<KLMMachineDevice> listPendingMachineDevices(KLMUserSession pUserSession) throws KLMException
	{
		// Unlike the device listing, this takes no filter or paging arguments and returns every
		// pending relationship.
		return spi.listPendingMachineDevices(pUserSession);
	}
	
	/*
	 * Accept a pending machine device relationship
	 * 
	 * @param relationship The accepted relationship 
	 * @param KLMMachineDeviceUUID The UUID of the machine device relationship
	 * @throws KLMException 
	 */
	public int acceptPendingMachineDevice(KLMUserSession user, KLMMachineDevice relationship, String KLMMachineDeviceUUID)
	throws KLMException
	{
		// Accept and check identify the relationship by both object and prefix, while reject uses
		// only a UUID.
		return spi.acceptPendingMachineDevice(user, relationship, KLMMachineDeviceUUID);
	}
	
	/**
	 * Reject a pending machineDevice relationship 
	 * 
	 * @param user A valid user session
	 * @param KLMMachineDeviceUUID The UUID of the machine device relationship
	 * @throws KLMException In case of errors while updating
	 */
	public int rejectPendingMachineDevice(KLMUserSession user, String KLMMachineDeviceUUID)
	                throws KLMException
	{
		// Only the UUID identifies the rejected relationship; no relationship object is needed.
		return spi.rejectPendingMachineDevice(user, KLMMachineDeviceUUID);
	}
	
	/**
	 * Return true if a machineDevice relationship is in pending state, false otherwise
	 * 
	 * @param user The requester user session
	 * @param relationship The machine device relationship
	 * @param KLMMachineDeviceUUID The UUID of the machine device relationship
	 * @return True if the relationship is pending, false otherwise
	 * @throws KLMException
	 */
	public boolean isMachineDevicePending(KLMUserSession user, KLMMachineDevice relationship, String KLMMachineDeviceUUID)
	                throws KLMException
	{
		return spi.isMachineDevicePending(user, relationship, KLMMachineDeviceUUID);
	}
	
}
