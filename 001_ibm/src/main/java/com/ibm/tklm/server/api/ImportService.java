/*
 * A facade over an ImportServiceSpi for importing key groups from a file with a password. Each
 * method forwards its arguments unchanged and returns the spi's result.
 */
package com.ibm.tklm.server.api;

import com.ibm.sklm.server.export.ImportConflicts;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.ImportServiceSpi;

public class ImportService implements KLMService
{
	private ImportServiceSpi spi ;
	
	/**
	 * Public, unlike the package-private constructors of the other services here, so code outside
	 * the package can build one.
	 */
	public ImportService(ImportServiceSpi spi) {
		this.spi = spi;
	}
	
	/**
	 * ignoreDeviceGroupConflict and newDeviceGroupName are passed through as given; the spi
	 * decides how conflicts are handled.
	 */
	public int importKeyGroup(KLMUserSession user, String importFilePath, String password, boolean ignoreDeviceGroupConflict) throws KLMException {
		return this.spi.importKeyGroup(user, importFilePath, password, ignoreDeviceGroupConflict);
	}
	
	public ImportConflicts getImportKeyGroupConflicts(KLMUserSession user, String importFilePath, String password) throws KLMException {
		return this.spi.getImportKeyGroupConflicts(user, importFilePath, password);
	}
	
	public int exportImportConflictsToCSVFile(KLMUserSession user, String importConflictReportPath, String password) throws KLMException {
		return this.spi.exportImportConflictsToCSVFile(user, importConflictReportPath, password);
	}
	
	public int importKeyGroupWithNewDeviceGroupName(KLMUserSession user, String importFilePath, String password, String newDeviceGroupName) throws KLMException {
		return this.spi.importKeyGroupWithNewDeviceGroupName(user, importFilePath, password, newDeviceGroupName);
	}
}
