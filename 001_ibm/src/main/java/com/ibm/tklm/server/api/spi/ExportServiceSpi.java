/*
 * Declares the export operations for key groups. It writes a password-protected export of a named
 * key group into a directory, lists and deletes export files, and reads summaries either of
 * recorded export operations or of an export file. Every method takes the caller's user session.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.json.java.JSONObject;
import com.ibm.sklm.server.export.Export;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTExportKeyGroup;

import java.io.IOException;
import java.util.Collection;

public interface ExportServiceSpi {

	/**
	 * Exports a key group to exportDir, protected by the given password, and returns an int status.
	 */
	public abstract int export(KLMUserSession user, String keyGroupName,
			String exportDir, String password, String description) throws KLMException;

	public abstract String getExportFileName(KLMUserSession user)
			throws KLMException;

	public abstract Collection<Export> getExportFilesInADirectory(
			KLMUserSession user, String exportDir) throws KLMException;

	public abstract int deleteExportFile(KLMUserSession user,
			String exportFilePath) throws KLMException;

	public abstract Collection<KMTExportKeyGroup> getAllExportKeyGroupOperationEntries(
			KLMUserSession user) throws KLMException;

	/**
	 * Looks up one export entry by its UUID, the same entry type that
	 * getAllExportKeyGroupOperationEntries returns in bulk.
	 */
	public abstract KMTExportKeyGroup getSummary(KLMUserSession user,
			String exportUUID) throws KLMException;

	/**
	 * Takes a file path and a password instead of an export UUID, and returns JSON. It is the only
	 * method here that also declares IOException.
	 */
	public abstract JSONObject getSummaryOfAnExportFile(KLMUserSession user,
			String exportFilePath, String password) throws KLMException, IOException;
}
