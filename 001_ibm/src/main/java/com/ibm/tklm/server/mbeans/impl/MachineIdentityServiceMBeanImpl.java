/*
 * Exposes machine and device identity operations as a WebSphere runtime MBean. The constructor
 * gets a MachineIdentityService from ServiceFactory, and every method then forwards its arguments
 * to it with null as the first argument. Machine calls add, update and delete machine identifiers.
 * Device calls link or unlink a device UUID and a machine ID and text. The query calls return
 * affinity and pending checks and machine or device lists straight from the service. Constructor
 * entry and exit are traced through the shared KMSDebug instance.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.mbeans.MachineIdentityServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.util.Collection;

public class MachineIdentityServiceMBeanImpl extends RuntimeCollaborator implements MachineIdentityServiceMBean {

	private static final String CLASS_NAME = MachineIdentityServiceMBeanImpl.class.getName();
	/**
	 * Set once in the constructor and read by every method without a null check.
	 */
	private MachineIdentityService machineIdentityService = null;
	/**
	 * Static, so shared by all instances; in this class it is used only for the constructor's
	 * entry and exit traces.
	 */
	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Construct the MBean
	 * 
	 * @throws KLMException
	 */
	public MachineIdentityServiceMBeanImpl() throws KLMException {
		final String METHOD_NAME = "MachineIdentityServiceMBeanImpl";
		debug.entry("klmmbean", METHOD_NAME,
				"MachineIdentityServiceMBeanImpl constructor");
		machineIdentityService = ServiceFactory.getMachineIdentityService();
		// The exit trace appends this.toString(), which names the instance that was just built.
		debug.exit("klmmbean", METHOD_NAME,
				"MachineIdentityServiceMBeanImpl constructor this is " + this.toString());
	}

	public void addMachine(String machineID, String machineText, String familyType) throws KLMException {
		machineIdentityService.addMachine(null, machineID, machineText, familyType);
	}

	/**
	 * Update works by machine UUID, add takes the machine ID instead, and delete sends the UUID
	 * together with the ID and text.
	 */
	public void updateMachine(String machineUuid, String machineText, String familyType) throws KLMException {
		machineIdentityService.updateMachine(null, machineUuid, machineText, familyType);
	}

	public void deleteMachine(String machineUuid, String machineID, String machineText) throws KLMException {
		machineIdentityService.deleteMachine(null, machineUuid, machineID, machineText);
	}

	/**
	 * The pendingAuto flag is a Boolean and is forwarded unchanged, so null reaches the service
	 * as is.
	 */
	public void addDevice(String deviceUuid, String machineID, String machineText, Boolean pendingAuto)
			throws KLMException {
		machineIdentityService.addDevice(null, deviceUuid, machineID, machineText, pendingAuto);
	}

	public void removeDevice(String deviceUuid, String machineID, String machineText) throws KLMException {
		machineIdentityService.removeDevice(null, deviceUuid, machineID, machineText);
	}

	/**
	 * Devices are identified by device UUID, machine ID and machine text together for affinity
	 * checks.
	 */
	public boolean isMachineAffinity(String deviceUuid, String machineID, String machineText) throws KLMException {
		return machineIdentityService.isMachineAffinity(null, deviceUuid, machineID, machineText);
	}

	public boolean isRelationshipPending(String deviceUuid, String machineID, String machineText)
			throws KLMException {
		return machineIdentityService.isRelationshipPending(null, deviceUuid, machineID, machineText);
	}

	/**
	 * familyType is the only filter and is forwarded unchanged.
	 */
	public Collection<KLMMachineIdentifier> listMachines(String familyType) throws KLMException {
		return machineIdentityService.listMachines(null, familyType);
	}

	public Collection<KLMDevice> listDevices(String machineID, String machineText) throws KLMException {
		return machineIdentityService.listDevices(null, machineID, machineText);
	}

	/**
	 * Takes one device UUID and returns machine identifiers, while listDevices goes the other way,
	 * from machine ID and text to devices.
	 */
	public Collection<KLMMachineIdentifier> listMachinesAffinities(String deviceUUID) throws KLMException {
		return machineIdentityService.listMachinesAffinities(null, deviceUUID);
	}

};
