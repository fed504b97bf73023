/*
 * A thin facade over an ExportServiceSpi. Each method passes its arguments unchanged to the spi
 * method of the same name and returns that method's result, so export behaviour, file handling and
 * any KLMException or IOException all come from the spi.
 */
package com.ibm.tklm.server.api;

import com.ibm.json.java.JSONObject;
import com.ibm.sklm.server.export.Export;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTExportKeyGroup;
import com.ibm.tklm.server.api.spi.ExportServiceSpi;

import java.io.IOException;
import java.util.Collection;

public class ExportService implements KLMService
{
	private ExportServiceSpi spi ;
	
	/**
	 * Package-private, so only classes in this package can create the service. The spi is kept for
	 * the object's whole life, and a null spi fails on the first call.
	 */
	ExportService(ExportServiceSpi spi) {
		this.spi = spi;
	}
	
	/**
	 * Returns the spi's int result unchanged; what the number means is decided by the spi.
	 */
	public int export(KLMUserSession user, String keyGroupName, String exportDir, String password, String description) throws KLMException {
		return this.spi.export(user, keyGroupName, exportDir, password, description);
	}
	public String getExportFileName(KLMUserSession user) throws KLMException {
		return this.spi.getExportFileName(user);
	}
	
	public Collection<Export> getExportFilesInADirectory(KLMUserSession user, String exportDir) throws KLMException {
		return this.spi.getExportFilesInADirectory(user, exportDir);
	}
	
	public int deleteExportFile(KLMUserSession user, String exportFilePath) throws KLMException {
		return this.spi.deleteExportFile(user, exportFilePath);
	}
	
	public Collection<KMTExportKeyGroup> getAllExportKeyGroupOperationEntries(KLMUserSession user) throws KLMException {
		return this.spi.getAllExportKeyGroupOperationEntries(user);
	}
	
	public KMTExportKeyGroup getSummary(KLMUserSession user, String exportUUID) throws KLMException {
		return this.spi.getSummary(user, exportUUID);
	}
	
	public JSONObject getSummaryOfAnExportFile(KLMUserSession user, String exportFilePath, String password) throws KLMException, IOException {
		return this.spi.getSummaryOfAnExportFile(user, exportFilePath, password);
	}
}
