package com.ibm.tklm.keyserver.ekm.drivetable;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;

import java.util.Enumeration;
import java.util.Map;

public class DriveTable {

	private DriveTableBackend driveTable = null;
	private static Config conf = null;
	private static Audit audit = null;
	private static DriveTable instance = null;
	private static final String backendClassName;

	private DriveTable(String backendClassName) throws KLMException {

		driveTable = this.loadDriveTable(backendClassName);
		this.init(conf, audit);
	}

	// The backend is always loaded from the built-in class name, not from the argument
	public static synchronized DriveTable getInstance(Config _config, Audit _audit, String className) throws KLMException {
		if (instance == null) {
			conf = _config;
			audit = _audit;
			instance = new DriveTable(backendClassName);

		}

		return instance;

	}

	public synchronized void init() throws KLMException {
		driveTable.init(conf, audit);
	}


	public synchronized DriveTableEntry createDriveEntry(byte[] sn,
			byte[] persona, Map additionalAttrbiutes) throws KLMException {

		return driveTable.createDriveEntry(sn, persona, additionalAttrbiutes);
	}

	public synchronized DriveTableEntry createDriveEntry(byte[] sn)
			throws KLMException {

		return driveTable.createDriveEntry(sn);
	}

	public synchronized Enumeration fetchAllDriveEntries() throws KLMException {

		return driveTable.fetchAllDriveEntries();
	}

	public synchronized void deleteDriveEntry(byte[] sn)
			throws KLMException {

		driveTable.deleteDriveEntry(sn);
	}

	/**
	 * Output the DriveTable to a byte array.
	 *
	 * @return a byte array with the DriveTable information.
	 * @throws KLMException
	 */
	public synchronized byte[] export()
			throws KLMException {

		return driveTable.export();
	}

	/**
	 * Merge the argument DriveTable with the existing DriveTable.
	 *
	 * @param table
	 *            to merge.
	 * @throws KLMException
	 */
	public synchronized void mergeTable(byte[] table)
			throws KLMException {

		driveTable.mergeTable(table);
	}

	/**
	 * Overrides the existing DriveTable with the argument table.
	 *
	 * @param table
	 *            to override.
	 *
	 * @throws KLMException
	 */
	public synchronized void overrideTable(byte[] table)
			throws KLMException {

		driveTable.overrideTable(table);
	}

	public synchronized void refresh(Config _config, Audit _audit)
			throws KLMException {

		driveTable.refresh(_config, _audit);
	}

	public synchronized void shutdown() throws KLMException {
		driveTable.shutdown();

		this.instance = null;

	}

	private DriveTableBackend loadDriveTable(String className)
			throws KLMException {
		DriveTableBackend dtb = null;
		try {
			dtb = this.loadClass(className);

		} catch (Exception e) {
			throw new KLMException(e.toString());
		}

		return dtb;
	}

	private DriveTableBackend loadClass(String className) throws Exception {
		ClassLoader cl = null;

		if (cl == null)
			return (DriveTableBackend) Class.forName(className).newInstance();
		else
			return (DriveTableBackend) cl.loadClass(className)
					.newInstance();

	}

	static {
		String str = "";

		backendClassName = str.intern();

		conf = null;
		audit = null;
	}

	/**
	 * Initialize the DriveTable.
	 *
	 * @throws com.ibm.tklm.common.exception.KLMException
	 */
	public synchronized void init(Config _config, Audit _audit)
			throws KLMException {

		driveTable.init(_config, _audit);
	}

	/**
	 * Modify an existing drive entry
	 *
	 * @param sn
	 * @param persona
	 * @param additionalAttributes
	 *
	 * @throws KLMException
	 */
	public synchronized void modifyDriveEntry(byte[] sn,
			byte[] persona, Map additionalAttributes)
			throws KLMException {

		driveTable.modifyDriveEntry(sn, persona, additionalAttributes);
	}

	/**
	 * Get a drive entry metadata
	 *
	 * @param sn
	 * @param attributes
	 *
	 * @return the drive entry
	 * @throws KLMException
	 */
	public synchronized DriveTableEntry fetchDriveEntry(byte[] sn, Map attributes)
			throws KLMException {

		return driveTable.fetchDriveEntry(sn, attributes);
	}

	/**
	 * Save a drive entry object
	 *
	 * @param driveEntry
	 *
	 * @throws KLMException
	 */
	public synchronized void saveDriveEntry(DriveTableEntry driveEntry)
			throws KLMException {

		driveTable.saveDriveEntry(driveEntry);
	}

	/**
	 * Check to see if a drive entry exists in the DriveTable.
	 *
	 * @param sn
	 * @param attributes
	 *
	 * @return true if item exists, otherwise false.
	 * @throws KLMException
	 */
	public synchronized boolean driveExists(byte[] sn, Map attributes)
			throws KLMException {

		return driveTable.driveExists(sn, attributes);
	}

	/**
	 * Retrieve a drive entry by attributes
	 *
	 * @param attributes
	 *
	 * @return drive entry
	 * @throws KLMException
	 */
	public synchronized DriveTableEntry queryDriveEntry(Map attributes) throws KLMException {

		return driveTable.queryDriveEntry(attributes);
	}
}
