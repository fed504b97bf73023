/*
 * Declares the abstract machine identity service: adding, updating, deleting and listing machine
 * identifiers, and linking devices to machines through affinities. Machines are added by machine
 * ID but updated and deleted by machine UUID, while device links name the device by UUID and the
 * machine by ID and text. List calls come in plain, paged, and paged-with-sorting-and-filtering
 * forms; the richest forms also take needCount and a CountHolder so a caller can ask for a total
 * alongside one page. Every method takes the caller's KLMUserSession and declares KLMException.
 */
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
 * Implements KLMService, so an implementation can be handled like the other KLM services.
 */
public abstract class MachineIdentityServiceSpi implements KLMService {

	/*
	 * ------------------------------------------------------------ addMachine
	 * ------------------------------------------------------------
	 */
	public abstract void addMachine(KLMUserSession user, String machineID,
			String machineText, String familyType) throws KLMException;

	/*
	 * ------------------------------------------------------------ updateMachine
	 * ------------------------------------------------------------
	 */
	public abstract void updateMachine(KLMUserSession user, String machineUuid,
			String machineText, String familyType) throws KLMException;

	/*
	 * ------------------------------------------------------------ deleteMachine
	 * ------------------------------------------------------------
	 */
	public abstract void deleteMachine(KLMUserSession user, String machineUuid,
			String machineID, String machineText) throws KLMException;

	/*
	 * ------------------------------------------------------------ listMachines
	 * ------------------------------------------------------------
	 */
	public abstract Collection<KLMMachineIdentifier> listMachines(
			KLMUserSession user, String familyType) throws KLMException;

	/**
	 * Lists the machine affinities of a device; the overload below adds paging, sorting and
	 * filtering.
	 */
	public abstract Collection<KLMMachineIdentifier> listMachinesAffinities(
			KLMUserSession user, String deviceUuid) throws KLMException;

	/**
	 * Paging is given by offset and count, ordering by the sortCol column name, and narrowing by
	 * the filters map of names to values; needCount says whether a total should also be produced,
	 * and cntHolder is the object that total is passed back in.
	 */
	public abstract Collection<KLMMachineIdentifier> listMachinesAffinities(
			KLMUserSession user, String deviceUuid, int offset,
			int count, String sortCol, Map<String, String> filters,
			boolean needCount, CountHolder cntHolder) throws KLMException;

	/*
	 * ------------------------------------------------------------ listDevices
	 * ------------------------------------------------------------
	 */
	public abstract Collection<KLMDevice> listDevices(KLMUserSession user,
			String machineID, String machineText)
			throws KLMException;

	/*
	 * ------------------------------------------------------------ addDevice
	 * ------------------------------------------------------------
	 */
	public abstract void addDevice(KLMUserSession user, String deviceUuid,
			String machineID, String machineText, boolean pendingAuto) throws KLMException;

	/**
	 * Same as the previous addDevice plus acceptPendingDevices; the two overloads differ only by
	 * this trailing flag.
	 */
	public abstract void addDevice(KLMUserSession user, String deviceUuid,
			String machineID, String machineText, boolean pendingAuto, boolean acceptPendingDevices) throws KLMException;
	/*
	 * ------------------------------------------------------------ removeDevice
	 * ------------------------------------------------------------
	 */
	public abstract void removeDevice(KLMUserSession user, String deviceUuid,
			String machineID, String machineText) throws KLMException;

	/**
	 * Checks by device UUID and by machine ID or, without one, machine text.
	 */
	public abstract boolean isMachineAffinity(KLMUserSession user,
			String deviceUuid, String machineID, String machineText)
			throws KLMException;

	/**
	 * Checks whether the relationship between the device and the machine is still pending.
	 */
	public abstract boolean isRelationshipPending(KLMUserSession user,
			String deviceUuid, String machineID, String machineText)
			throws KLMException;

	/**
	 * Paged overload of listDevices; it starts at offset and returns at most count devices.
	 */
	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession user, String machineID, String machineText,
			int offset, int count) throws KLMException;

	/**
	 * Paged form of listMachines by family type: offset is where the page starts and count sets
	 * its size.
	 */
	public abstract Collection<KLMMachineIdentifier> listMachines(
			KLMUserSession user, String familyType, int offset,
			int count) throws KLMException;

	/**
	 * Extends the paged form with the sortCol column, the filters map and the needCount flag with
	 * its CountHolder, matching the shape of the richer listMachinesAffinities overload.
	 */
	public abstract Collection<KLMMachineIdentifier> listMachines(
			KLMUserSession user, String familyType, int offset,
			int count, String sortCol, Map<String, String> filters,
			boolean needCount, CountHolder cntHolder) throws KLMException;

}
