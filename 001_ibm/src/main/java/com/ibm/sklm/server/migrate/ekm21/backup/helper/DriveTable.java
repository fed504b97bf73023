package com.ibm.sklm.server.migrate.ekm21.backup.helper;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.Vector;

/**
 * DriveTable.java - class to represent tape drive key store.
 */
public class DriveTable {

	private String className = "com.ibm.tklm.keyserver.ekm.drivetable.file.FileDriveTable";

	private EKM21Debug debug;

	/**
	 * Store the vector containing the raw input file data in internal memory.
	 */
	private static Vector FileData = null;
	
	
	/**
	 * Store the hashtable contain the parsed table data in internal memory.
	 */
	private static Hashtable TableData = null;

	/**
	 * Drive Table file name, DT.dat
	 */
	public static final String DEFAULT_TABLE_FILE = "DT.dat";

	
	/**
	 * File name of the key store file
	 */
	private static String urlString = null;


	/**
	 * Loads the drive table file and parses its entries.
	 */
	public void init(String fileName) throws KeyManagerException {

		debug = EKM21Debug.getInstance();
		// FileData and TableData are static, so each init call replaces the table for every
		// DriveTable instance in the process.
		FileData = loadDriveTableFile(fileName);
		// A missing file gives null here, and an empty table is used so that lookups still work.
		if (FileData != null) {
			TableData = parseTableData(FileData);
		}
		else
			TableData = new Hashtable();

	}

	/**
	 * This method loads the existing raw entry data from DT.dat file
	 * if exist.
	 * 
	 * @param fileName
	 *            File name of drive table file to load.
	 * 
	 */

	private Vector loadDriveTableFile(String fileName) throws KeyManagerException {

		if (debug.isOn("migrate"))
			debug.entry("migrate", className, " loadDriveTableFile");

		try {

			final String fname = fileName;

			FileInputStream fis = null;

			File filestore = new File(fileName);

			boolean exists = filestore.exists();

			// A missing file counts as no drive table rather than as an error, and the caller gets
			// null.
			if (exists == false) {
				return null;
			}

			if (!fileName.equals("")) {

				// The open runs inside doPrivileged so that only this code's permissions are
				// checked for the file read.
				fis = (FileInputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {

					public Object run() throws IOException {

						return new FileInputStream(fname);

					}
				});

			}

			if (fis == null) {
				return null;
			}

			DataInputStream dis = new DataInputStream(fis);

			Vector entryVector = new Vector();

			// Each record is a 4-byte big-endian length followed by that many bytes of DER data.
			// For example, 00 00 00 2A means a 42-byte record follows.
			while (dis.available() >= 1) {

				byte[] dte = new byte[dis.readInt()];

				// A single read call may return fewer bytes than the array holds. The entry is
				// then parsed from a partly filled array.
				dis.read(dte);

				DriveTableEntry dtEntry = createDriveEntry(dte);

				entryVector.add(dtEntry);

			}

			// The stream is closed only on the success path. If an exception is thrown it is
			// wrapped with just its toString text.
			fis.close();

			if (debug.isOn("migrate"))
				debug.exit("migrate", className, " loadDriveTableFile");

			return entryVector;

		} catch (Exception ex) {

			throw new KeyManagerException(ex.toString());
		}

	}

	/**
	 * This method parse the old file data and convert it to the hashtable
	 * format for processing.
	 * 
	 * @param input
	 *            Vector data read from DT.dat file.
	 * 
	 * @return Hashtable
	 */

	private Hashtable parseTableData(Vector input) throws KeyManagerException {

		if (debug.isOn("migrate"))
			debug.entry("migrate", className, " parseTableData");
		
		Hashtable dtTable = new Hashtable();

		if (input == null) {
			return dtTable;
		}

		for (int i = 0; i < input.size(); i ++) {
			
			DriveTableEntry dteEntry = (DriveTableEntry) input.elementAt(i);
			String dteSN; 
			try {
				// The serial bytes are mapped one-to-one to chars with ISO-8859-1, so any byte
				// value gives a stable key. The platform charset is used only if that encoding
				// fails.
				dteSN = new String(dteEntry.getSN(), "8859_1");
			} catch (Exception ex) {
				dteSN = new String(dteEntry.getSN());
			}

			if (debug.isOn("migrate")) 
				debug.trace("migrate", className, "parseTableData", "Adding Key:" + dteSN);
			
			// Entries with the same serial number overwrite each other, so the last one in the
			// file wins.
			dtTable.put(dteSN, dteEntry);
		}

		if (debug.isOn("migrate"))
			debug.exit("migrate", className, " parseTableData");

		return dtTable;

	}

	
	/**
	 * This method creates a new instance of a DriveTableEntry.
	 * 
	 */

	public DriveTableEntry createDriveEntry(byte[] data) throws KeyManagerException {

		if (debug.isOn("migrate"))
			debug.entry("migrate", className, " createDriveEntry");

		DriveTableEntry dte = new DriveTableEntry();

		dte.init(data);

		if (debug.isOn("migrate"))
			debug.exit("migrate", className, " createDriveEntry");

		return dte;

	}

	/**
	 * This method walks the loaded drive table entries and returns true.
	 * 
	 */
	public boolean migrate() {
		
		boolean result = true;
		
		// If init found no file, FileData stays null and there are no entries to walk.
		for (int i = 0; FileData != null && i < FileData.size(); i ++) {
			
			DriveTableEntry dteEntry = (DriveTableEntry) FileData.elementAt(i);
			
		}
		
		return result;
		
	}
}
