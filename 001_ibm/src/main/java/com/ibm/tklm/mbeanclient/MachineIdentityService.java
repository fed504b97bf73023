/*
 * Forwards machine and device-affinity calls to one cached proxy of MachineIdentityServiceMBean,
 * built on the first getInstance call. Three methods change state and return nothing, two list
 * machines; none of them adds checks, so null or unknown names reach the MBean as given.
 */
package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.mbeans.MachineIdentityServiceMBean;

import java.util.Collection;

/**
 * Client of the machine identity MBean (MachineIdentityServiceMBean): machines and their device
 * affinities.
 */
public class MachineIdentityService {

	private static MachineIdentityService instance;

	private final MachineIdentityServiceMBean mbean;

	private MachineIdentityService(MachineIdentityServiceMBean mbean) {
		this.mbean = mbean;
	}

	/**
	 * Synchronized lazy creation; KLMException from a failed lookup passes through and leaves the
	 * field null.
	 */
	public static synchronized MachineIdentityService getInstance() throws KLMException {
		if (instance == null) {
			instance = new MachineIdentityService(MBeanLookup.getProxy(MachineIdentityServiceMBean.class));
		}
		return instance;
	}

	public void updateMachine(String machineName, String roleType, String machineTypeUUID)
			throws KLMException {
		mbean.updateMachine(machineName, roleType, machineTypeUUID);
	}

	/**
	 * machineDefined is a Boolean object and may be null; addDevice and removeDevice both take
	 * serial, uuid and machine name in that order.
	 */
	public void addDevice(String deviceSerial, String deviceUUID, String machineName,
			Boolean machineDefined) throws KLMException {
		mbean.addDevice(deviceSerial, deviceUUID, machineName, machineDefined);
	}

	public void removeDevice(String deviceSerial, String deviceUUID, String machineName)
			throws KLMException {
		mbean.removeDevice(deviceSerial, deviceUUID, machineName);
	}

	public Collection<KLMMachineIdentifier> listMachines(String roleType) throws KLMException {
		return mbean.listMachines(roleType);
	}

	public Collection<KLMMachineIdentifier> listMachinesAffinities(String deviceUUID)
			throws KLMException {
		return mbean.listMachinesAffinities(deviceUUID);
	}
}
