package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMService;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.util.Collection;
import java.util.Map;

/**
 * Machine, device and affinity management; machines and devices are addressed by UUID strings.
 */
public abstract class MachineIdentityServiceSpi implements KLMService {

	/*
	 * ------------------------------------------------------------ addMachine
	 * ------------------------------------------------------------
	 */
	public abstract void addMachine(KLMUserSession user, String machineUuid,
			String editValue, String editLabel) throws KLMException;

	/*
	 * ------------------------------------------------------------ updateMachine
	 * ------------------------------------------------------------
	 */
	public abstract void updateMachine(KLMUserSession user, String machineUuid,
			String editValue, String editLabel) throws KLMException;

	/*
	 * ------------------------------------------------------------ deleteMachine
	 * ------------------------------------------------------------
	 */
	public abstract void deleteMachine(KLMUserSession user, String machineUuid,
			String deviceUuid, String clientIdUuid) throws KLMException;

	/*
	 * ------------------------------------------------------------ listMachines
	 * ------------------------------------------------------------
	 */
	public abstract Collection<KLMMachineIdentifier> listMachines(
			KLMUserSession user, String affinityUuid) throws KLMException;

	/**
	 * Overloads listing machine affinities: unsorted paging is absent here, with only a sort key.
	 */
	public abstract Collection<KLMMachineIdentifier> listMachinesAffinities(
			KLMUserSession user, String sortBy) throws KLMException;

	/**
	 * Paged, filtered and sorted; the total count comes back through the CountHolder.
	 */
	public abstract Collection<KLMMachineIdentifier> listMachinesAffinities(
			KLMUserSession user, String machineUuid, int pageNum,
			int nEntriesPerPage, String sortBy, Map<String, String> filters,
			boolean ascending, CountHolder countHolder) throws KLMException;

	/*
	 * ------------------------------------------------------------ listDevices
	 * ------------------------------------------------------------
	 */
	public abstract Collection<KLMDevice> listDevices(KLMUserSession user,
			String devToUuids, String devFromUuid)
			throws KLMException;

	/*
	 * ------------------------------------------------------------ addDevice
	 * ------------------------------------------------------------
	 */
	public abstract void addDevice(KLMUserSession user, String deviceUuid,
			String machineUuid, String newDevice, boolean hasSharedKey) throws KLMException;

	/**
	 * Same as the previous addDevice plus applyToAll; the two overloads differ only by this
	 * trailing flag.
	 */
	public abstract void addDevice(KLMUserSession user, String deviceUuid,
			String machineUuid, String newDevice, boolean hasSharedKey, boolean applyToAll) throws KLMException;
	/*
	 * ------------------------------------------------------------ removeDevice
	 * ------------------------------------------------------------
	 */
	public abstract void removeDevice(KLMUserSession user, String machineUuid,
			String deviceUuid, String classIdUuid) throws KLMException;

	/**
	 * Checks by names, whereas most methods here take UUIDs.
	 */
	public abstract boolean isMachineAffinity(KLMUserSession user,
			String machineName, String deviceName, String affinity)
			throws KLMException;

	/**
	 * Checks whether a relationship between two devices with this affinity is still pending.
	 */
	public abstract boolean isRelationshipPending(KLMUserSession user,
			String srcDevUuid, String tgtDevUuid, String affinity)
			throws KLMException;

	/**
	 * Paged overload of listDevices; pages are addressed by number with a fixed entry count per
	 * page.
	 */
	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession user, String affinityUuid, String devToUuid,
			int nPageNum, int nEntriesPerPage) throws KLMException;

	/**
	 * Paged overload with no sorting or filtering.
	 */
	public abstract Collection<KLMMachineIdentifier> listMachines(
			KLMUserSession user, String affinityUuid, int nPageNum,
			int nEntriesPerPage) throws KLMException;

	/**
	 * Full overload, where the count is returned through the CountHolder.
	 */
	public abstract Collection<KLMMachineIdentifier> listMachines(
			KLMUserSession user, String machineUuid2, int nPageNum,
			int nEntriesPerPage, String sortBy, Map<String, String> filters,
			boolean ascending, CountHolder countHolder) throws KLMException;

}
