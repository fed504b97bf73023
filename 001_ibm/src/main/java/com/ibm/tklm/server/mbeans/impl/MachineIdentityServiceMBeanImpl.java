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

/**
 * MBean facade over machine identity operations; each method forwards its arguments with a null
 * session.
 */
public class MachineIdentityServiceMBeanImpl extends RuntimeCollaborator implements MachineIdentityServiceMBean {

	private static final String CLASS_NAME = MachineIdentityServiceMBeanImpl.class.getName();
	private MachineIdentityService machineIdentityService = null;
	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Construct the MBean
	 * 
	 * @throws KLMException
	 */
	public MachineIdentityServiceMBeanImpl() throws KLMException {
		// Used only as the method label in the entry and exit debug traces.
		final String METHOD_NAME = "MachineIdentityServiceMBeanImpl";
		debug.entry("klmmbean", METHOD_NAME,
				"MachineIdentityServiceMBeanImpl constructor");
		// The service is fetched once here; if the factory throws, construction fails and no MBean
		// exists.
		machineIdentityService = ServiceFactory.getMachineIdentityService();
		debug.exit("klmmbean", METHOD_NAME,
				"MachineIdentityServiceMBeanImpl constructor this is " + this.toString());
	}

	public void addMachine(String machineName, String roleType, String machineTypeUUID) throws KLMException {
		machineIdentityService.addMachine(null, machineName, roleType, machineTypeUUID);
	}

	public void updateMachine(String machineName, String roleType, String machineTypeUUID) throws KLMException {
		machineIdentityService.updateMachine(null, machineName, roleType, machineTypeUUID);
	}

	public void deleteMachine(String machineUuid, String machineName, String roleType) throws KLMException {
		machineIdentityService.deleteMachine(null, machineUuid, machineName, roleType);
	}

	/**
	 * The machineDefined flag is a Boolean and is forwarded unchanged, so null reaches the service
	 * as is.
	 */
	public void addDevice(String deviceSerial, String deviceUUID, String machineName, Boolean machineDefined)
			throws KLMException {
		machineIdentityService.addDevice(null, deviceSerial, deviceUUID, machineName, machineDefined);
	}

	public void removeDevice(String deviceSerial, String deviceUUID, String machineName) throws KLMException {
		machineIdentityService.removeDevice(null, deviceSerial, deviceUUID, machineName);
	}

	/**
	 * Devices are identified by serial, UUID and machine name together for affinity checks.
	 */
	public boolean isMachineAffinity(String deviceSerial, String deviceUUID, String machineName) throws KLMException {
		return machineIdentityService.isMachineAffinity(null, deviceSerial, deviceUUID, machineName);
	}

	public boolean isRelationshipPending(String deviceSerial, String deviceUUID, String machineName)
			throws KLMException {
		return machineIdentityService.isRelationshipPending(null, deviceSerial, deviceUUID, machineName);
	}

	public Collection<KLMMachineIdentifier> listMachines(String roleType) throws KLMException {
		return machineIdentityService.listMachines(null, roleType);
	}

	public Collection<KLMDevice> listDevices(String deviceUUID, String deviceSerial) throws KLMException {
		return machineIdentityService.listDevices(null, deviceUUID, deviceSerial);
	}

	public Collection<KLMMachineIdentifier> listMachinesAffinities(String deviceUUID) throws KLMException {
		return machineIdentityService.listMachinesAffinities(null, deviceUUID);
	}

};
