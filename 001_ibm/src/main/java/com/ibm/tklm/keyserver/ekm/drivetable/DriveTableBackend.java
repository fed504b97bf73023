package com.ibm.tklm.keyserver.ekm.drivetable;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;

import java.util.Enumeration;
import java.util.Map;

/**
 * Storage behind {@link DriveTable}: the drive entries keyed by drive serial number.
 */
public abstract class DriveTableBackend {

	/**
	 * Called once before use. refresh supplies a changed configuration later.
	 */
	public abstract void init(Config config, Audit audit) throws KLMException;

	public abstract void refresh(Config config, Audit audit) throws KLMException;

	public abstract void shutdown() throws KLMException;

	public abstract DriveTableEntry createDriveEntry(byte[] sn, byte[] persona, Map additionalAttributes)
			throws KLMException;

	/**
	 * Creates an entry that has only a serial number.
	 */
	public abstract DriveTableEntry createDriveEntry(byte[] sn) throws KLMException;

	public abstract void modifyDriveEntry(byte[] sn, byte[] persona, Map additionalAttributes)
			throws KLMException;

	public abstract void saveDriveEntry(DriveTableEntry driveEntry) throws KLMException;

	/**
	 * Drive serial numbers are compared by byte content, not by array identity.
	 */
	public abstract void deleteDriveEntry(byte[] sn) throws KLMException;

	public abstract DriveTableEntry fetchDriveEntry(byte[] sn, Map attributes) throws KLMException;

	public abstract Enumeration fetchAllDriveEntries() throws KLMException;

	public abstract boolean driveExists(byte[] sn, Map attributes) throws KLMException;

	public abstract DriveTableEntry queryDriveEntry(Map attributes) throws KLMException;

	/** The whole table as bytes, for another server. */
	public abstract byte[] export() throws KLMException;

	/** Adds the entries of an exported table to this one. */
	public abstract void mergeTable(byte[] table) throws KLMException;

	/** Replaces this table with an exported one. */
	public abstract void overrideTable(byte[] table) throws KLMException;
}
