package com.ibm.tklm.keyserver.ekm.drivetable;

import com.ibm.tklm.common.exception.KLMException;

import java.util.Date;
import java.util.Map;

/**
 * One drive of the drive table: its serial number, world-wide name and the other values stored
 * under an entry type, with flags for unsaved changes and deletion.
 */
public abstract class DriveTableEntryBase {

	public abstract void init(byte[] sn, byte[] persona, Map additionalAttributes) throws KLMException;

	public abstract void init(byte[] sn) throws KLMException;

	public abstract byte[] getSN() throws KLMException;

	public abstract void setSN(byte[] sn) throws KLMException;

	public abstract byte[] getWWName() throws KLMException;

	public abstract void setWWName(byte[] wwName) throws KLMException;

	/**
	 * Values are read and written by entry type name.
	 */
	public abstract Object getObject(String type) throws KLMException;

	public abstract void setObject(String type, Object value) throws KLMException;

	public abstract void removeObject(String entryType) throws KLMException;

	public abstract boolean isValidEntryType(String type) throws KLMException;

	/**
	 * FileDriveTable matches query attributes through this method, one entry type at a time.
	 */
	public abstract boolean equalsEntry(String entryType, Object obj) throws KLMException;

	public abstract Date getTimeStamp() throws KLMException;

	public abstract boolean isUpdated() throws KLMException;

	public abstract void setUpdated() throws KLMException;

	public abstract boolean isDeleted() throws KLMException;

	public abstract void setDeleted() throws KLMException;

	/** The entry as bytes, as it is stored in an exported table. */
	public abstract byte[] exportData() throws KLMException;

	public abstract String toEntryString() throws KLMException;

	/**
	 * The one-argument form controls whether the persona is included in the text.
	 */
	public abstract String toEntryString(boolean showPersona) throws KLMException;
}
