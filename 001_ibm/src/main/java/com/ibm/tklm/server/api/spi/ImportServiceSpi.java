package com.ibm.tklm.server.api.spi;

import com.ibm.sklm.server.export.ImportConflicts;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;

/**
 * Contract for importing key groups from export files.
 */
public interface ImportServiceSpi {

	/**
	 * ignoreDeviceGroupConflict lets the import go ahead despite device group conflicts.
	 */
	public abstract int importKeyGroup(KLMUserSession user,
			String importFilePath, String password,
			boolean ignoreDeviceGroupConflict) throws KLMException;

	/**
	 * Reports conflicts for an import using the same path and password as importKeyGroup.
	 */
	public abstract ImportConflicts getImportKeyGroupConflicts(
			KLMUserSession user, String importFilePath, String password)
			throws KLMException;

	public abstract int exportImportConflictsToCSVFile(
			KLMUserSession user, String importConflictReportPath, String password)
			throws KLMException;

	/**
	 * Imports a key group under the supplied device group name.
	 */
	public abstract int importKeyGroupWithNewDeviceGroupName(
			KLMUserSession user, String importFilePath,
			String password, String newDeviceGroupName) throws KLMException;

}
