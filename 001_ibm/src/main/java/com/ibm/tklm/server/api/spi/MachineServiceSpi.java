/*
 * Declares the abstract storage-level machine service, where a machine is addressed by name or
 * UUID and written either as arrays of column names and values or as a KLMMachineIdentifier. Many
 * calls have one form with a KLMUserSession and one without, so callers with and without a session
 * reach the same operations.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMService;

import java.util.Collection;
import java.util.Map;

public abstract class MachineServiceSpi implements KLMService {

	/**
	 * The columns and values arrays are passed side by side, naming the fields to set and their
	 * values; the boolean result reports the outcome.
	 */
	public abstract boolean addMachine(String name, String[] columns, Object[] values)
			throws KLMException;

	/**
	 * Unlike the sessionless form, this one also takes a uuid alongside the name.
	 */
	public abstract boolean addMachine(KLMUserSession user, String name,
			String uuid, String[] columns, Object[] values) throws KLMException;

	public abstract boolean updateMachine(String name, String[] columns,
			Object[] values) throws KLMException;

	public abstract boolean updateMachine(KLMUserSession user, String name,
			String[] columns, Object[] values) throws KLMException;
	
	public abstract void updateMachine(String name, KLMMachineIdentifier machineObj)
	 		throws KLMException;

	public abstract void updateMachine(KLMUserSession user, String name,
			KLMMachineIdentifier machineObj) throws KLMException;

	public abstract KLMMachineIdentifier getMachineByUuid(String uuid)
			throws KLMException;

	public abstract KLMMachineIdentifier getMachineByUuid(
			KLMUserSession user, String uuid) throws KLMException;

	public abstract KLMMachineIdentifier getMachineEntry(String name)
			throws KLMException;

	public abstract KLMMachineIdentifier getMachineEntry(
			KLMUserSession user, String name) throws KLMException;

	public abstract Collection<KLMMachineIdentifier> listMachines(
			KLMUserSession user, String[] columns, Object[] values)
			throws KLMException;
	
	/**
	 * Takes the filters as a map from name to value rather than as two arrays.
	 */
	public abstract Collection<KLMMachineIdentifier> listMachines(
			KLMUserSession user, Map<String, Object> filters) throws KLMException;
	
	public abstract Collection<KLMMachineIdentifier> listMachines(
			KLMUserSession user) throws KLMException;

	public abstract Collection<KLMMachineIdentifier> listMachines()
			throws KLMException;
		
	
}
