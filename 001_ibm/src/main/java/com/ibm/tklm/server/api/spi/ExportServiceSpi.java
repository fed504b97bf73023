package com.ibm.tklm.server.api.spi;

import com.ibm.json.java.JSONObject;
import com.ibm.sklm.server.export.Export;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTExportKeyGroup;

import java.io.IOException;
import java.util.Collection;

/**
 * Contract for exporting key groups to files and inspecting those files.
 */
public interface ExportServiceSpi {

	/**
	 * Exports a group to pathName, protected by the given password, and returns an int status.
	 */
	public abstract int export(KLMUserSession userSession, String groupName,
			String admin, String password, String pathName) throws KLMException;

	public abstract String getExportFileName(KLMUserSession userSession)
			throws KLMException;

	public abstract Collection<Export> getExportFilesInADirectory(
			KLMUserSession userSession, String pathName) throws KLMException;

	public abstract int deleteExportFile(KLMUserSession userSession,
			String pathName) throws KLMException;

	public abstract Collection<KMTExportKeyGroup> getAllExportKeyGroupOperationEntries(
			KLMUserSession userSession) throws KLMException;

	public abstract KMTExportKeyGroup getSummary(KLMUserSession userSession,
			String oid) throws KLMException;

	/**
	 * Reads a summary of one export file as JSON. Besides KLMException it can also throw
	 * IOException.
	 */
	public abstract JSONObject getSummaryOfAnExportFile(KLMUserSession userSession,
			String fileName, String exportedEntityType) throws KLMException, IOException;
}
