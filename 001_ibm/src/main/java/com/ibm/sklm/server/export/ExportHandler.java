package com.ibm.sklm.server.export;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Entry of the device group export (ExportServiceImpl): its running state, the file it writes
 * and the manifest helpers the export manifest (ExportContentInfo) uses.
 */
public class ExportHandler {

	private static final String CLASS_NAME = ExportHandler.class.getName();
	private static KMSDebug debug = KMSDebug.getInstance();

	private static ExportHandler theInstance = null;

	private boolean isRunning = false;
	private String exportFilePath = null;

	private ExportHandler() {
	}

	public static synchronized ExportHandler getInstance() {
		if (theInstance == null) {
			theInstance = new ExportHandler();
		}
		return theInstance;
	}

	public synchronized boolean isRunning() {
		return isRunning;
	}

	public String getExportFilePath() {
		return exportFilePath;
	}

	/**
	 * Writing an export file is not part of this build; the call fails without side effects.
	 */
	public int export(String keyGroupName, String exportDir, String password, String description) throws KLMException {
		debug.trace("klmapi", CLASS_NAME, "export", "export of " + keyGroupName + " is not available");
		throw new KLMException("Device group export is not available in this build.", false);
	}

	/**
	 * A manifest attribute is one line: newlines become blanks, the ends are trimmed. null stays
	 * null.
	 */
	public static String checkManifestAttribute(String attributeValue) {
		if (attributeValue == null) {
			return attributeValue;
		}
		return attributeValue.replace('\n', ' ').trim();
	}

	public static String getTimestampString(String pattern, Date timestamp, TimeZone zone) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		if (zone != null) {
			formatter.setTimeZone(zone);
		}
		return formatter.format(timestamp);
	}
}
