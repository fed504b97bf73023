package com.ibm.tklm.server.api.spi;

import com.ibm.sklm.server.export.ImportConflicts;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;

/**
 * Contract for importing key groups from export files.
 */
public interface ImportServiceSpi {

	/**
	 * generateNewGroupName asks for a new group name to be generated for the import.
	 */
	public abstract int importKeyGroup(KLMUserSession userSession,
			String exportPassPhrase, String pathName,
			boolean generateNewGroupName) throws KLMException;

	/**
	 * Reports conflicts for an import using the same pass phrase and path as importKeyGroup.
	 */
	public abstract ImportConflicts getImportKeyGroupConflicts(
			KLMUserSession userSession, String exportPassPhrase, String pathName)
			throws KLMException;

	public abstract int exportImportConflictsToCSVFile(
			KLMUserSession userSession, String filename, String directory)
			throws KLMException;

	/**
	 * Imports a key group under the supplied device group name.
	 */
	public abstract int importKeyGroupWithNewDeviceGroupName(
			KLMUserSession userSession, String exportPassPhrase,
			String pathName, String newDeviceGroupName) throws KLMException;

}
