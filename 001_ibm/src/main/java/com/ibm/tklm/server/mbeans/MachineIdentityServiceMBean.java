package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;

import java.util.Collection;

/**
 * Management operations for machine identities, looked up by machine ID, UUID or text, and for
 * their device affinities.
 */
public interface MachineIdentityServiceMBean {

	public static final String ID = "MachineIdentityServiceMBeanId";

	void addMachine(String machineID, String machineText,
			String familyType) throws KLMException;
	
	/**
	 * The entry is found by the machine UUID; the machine text and family type are replaced.
	 */
	void updateMachine(String machineUuid, String machineText,
			String familyType) throws KLMException;
	
	void deleteMachine(String machineUuid, String machineID,
			String machineText) throws KLMException;

	Collection<KLMMachineIdentifier> listMachines(String familyType)
	throws KLMException; 
	
	Collection<KLMMachineIdentifier> listMachinesAffinities(String deviceUUID)
	throws KLMException; 

	Collection<KLMDevice> listDevices(String machineID,
			String machineText) throws KLMException;

	/**
	 * Links the device with this UUID to the machine with this ID or text.
	 */
	void addDevice(String deviceUuid, String machineID,
			String machineText, Boolean pendingAuto) throws KLMException;

	  
	void removeDevice(String deviceUuid, String machineID,
			String machineText) throws KLMException;
	
	boolean isMachineAffinity(String deviceUuid, String machineID, String machineText)
			throws KLMException; 
	
	boolean isRelationshipPending(String deviceUuid, String machineID, String machineText)
	throws KLMException;

}
