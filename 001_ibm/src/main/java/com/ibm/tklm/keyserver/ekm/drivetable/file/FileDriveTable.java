/*
 * Keeps drive entries in an insertion-ordered map keyed by the hex form of each serial number. It
 * persists them by rewriting the whole table file after every create, modify and save, and after
 * each delete that finds an entry. init must run first, because it resolves the table file from
 * the configuration, and until then store writes nothing. Lookups and queries read only the map,
 * filtering entries by equalsEntry against each given attribute, and export produces the same
 * bytes that store writes.
 */
package com.ibm.tklm.keyserver.ekm.drivetable.file;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.keyserver.ekm.drivetable.DriveTableBackend;
import com.ibm.tklm.keyserver.ekm.drivetable.DriveTableEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Drive table kept in memory and written to the drive table file (config.drivetable.file.url) as
 * one record per drive: a 4-byte big-endian length and the entry's exported data. Entries are
 * made by {@link DriveTableEntry}, so their encoding is the configured entry class's; reading a
 * table back from bytes needs that class's decoder, which this build does not hold, so merging or
 * overriding from an exported table is refused.
 */
public class FileDriveTable extends DriveTableBackend {

	private static final String CLASS_NAME = FileDriveTable.class.getName();
	/** Configuration item with the URL of the drive table file */
	public static final String DRIVETABLE_FILE_URL = "config.drivetable.file.url";
	/** File name used when the configuration names none */
	public static final String DEFAULT_TABLE_FILE = "DT.dat";

	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Insertion order fixes the order of enumeration, queries and file records, and replacing an
	 * existing key keeps its original position.
	 */
	private final Map<String, DriveTableEntry> entries = new LinkedHashMap<String, DriveTableEntry>();
	private Config config = null;
	private Audit audit = null;
	private File tableFile = null;

	public FileDriveTable() {
	}

	public void init(Config _config, Audit _audit) throws KLMException {
		debug.entry("drivetable", CLASS_NAME, "init()");
		this.config = _config;
		this.audit = _audit;
		// A null config is treated like a missing setting.
		String url = _config == null ? null : (String) _config.get(DRIVETABLE_FILE_URL);
		try {
			if (url == null || url.trim().length() == 0) {
				// When no URL is configured, the table file is DT.dat in the configuration
				// location.
				tableFile = new File(TKLMUtil.getConfigLocation(), DEFAULT_TABLE_FILE);
			} else if (url.trim().startsWith("file:")) {
				// A file: URL goes through URI so escapes such as %20 are decoded, and a malformed
				// URL surfaces as KLMException.
				tableFile = new File(new URL(url.trim()).toURI());
			} else {
				tableFile = new File(url.trim());
			}
		} catch (Exception e) {
			throw new KLMException(e);
		}
		debug.exit("drivetable", CLASS_NAME, "init()", tableFile);
	}

	public void refresh(Config _config, Audit _audit) throws KLMException {
		// Only the file location, config and audit are renewed, and the entries in memory stay.
		init(_config, _audit);
	}

	public void shutdown() throws KLMException {
		store();
		// If the final write throws, the entries are not cleared.
		entries.clear();
	}

	public DriveTableEntry createDriveEntry(byte[] sn, byte[] persona, Map additionalAttributes) throws KLMException {
		DriveTableEntry entry = new DriveTableEntry(config, audit);
		entry.init(sn, persona, additionalAttributes);
		// An existing entry with the same serial number is replaced without notice.
		entries.put(key(sn), entry);
		store();
		return entry;
	}

	public DriveTableEntry createDriveEntry(byte[] sn) throws KLMException {
		DriveTableEntry entry = new DriveTableEntry(config, audit);
		entry.init(sn);
		entries.put(key(sn), entry);
		store();
		return entry;
	}

	public void modifyDriveEntry(byte[] sn, byte[] persona, Map additionalAttributes) throws KLMException {
		// Modifying needs an existing entry, and the new values are applied by running init again
		// on it.
		DriveTableEntry entry = entries.get(key(sn));
		if (entry == null) {
			throw new KLMException("No drive entry for serial number " + key(sn));
		}
		entry.init(sn, persona, additionalAttributes);
		entry.setUpdated();
		store();
	}

	public void saveDriveEntry(DriveTableEntry driveEntry) throws KLMException {
		// A deleted entry is dropped from the table rather than saved.
		if (driveEntry.isDeleted()) {
			entries.remove(key(driveEntry.getSN()));
		} else {
			entries.put(key(driveEntry.getSN()), driveEntry);
		}
		store();
	}

	public void deleteDriveEntry(byte[] sn) throws KLMException {
		DriveTableEntry entry = entries.remove(key(sn));
		// An unknown serial number is ignored, and nothing is written.
		if (entry != null) {
			entry.setDeleted();
			store();
		}
	}

	/**
	 * The entry with the serial number, if it also matches every attribute given.
	 */
	public DriveTableEntry fetchDriveEntry(byte[] sn, Map attributes) throws KLMException {
		DriveTableEntry entry = entries.get(key(sn));
		return entry != null && matches(entry, attributes) ? entry : null;
	}

	public Enumeration fetchAllDriveEntries() throws KLMException {
		final Iterator<DriveTableEntry> it = entries.values().iterator();
		// The enumeration walks the live map, so changing the table while enumerating makes the
		// next nextElement throw ConcurrentModificationException.
		return new Enumeration() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public Object nextElement() {
				return it.next();
			}
		};
	}

	public boolean driveExists(byte[] sn, Map attributes) throws KLMException {
		return fetchDriveEntry(sn, attributes) != null;
	}

	/**
	 * The first entry matching every attribute given.
	 */
	public DriveTableEntry queryDriveEntry(Map attributes) throws KLMException {
		for (DriveTableEntry entry : entries.values()) {
			if (matches(entry, attributes)) {
				return entry;
			}
		}
		return null;
	}

	public byte[] export() throws KLMException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			for (DriveTableEntry entry : entries.values()) {
				byte[] data = entry.exportData();
				// Each record is a 4-byte big-endian length followed by the data, so a 10-byte
				// entry takes 14 bytes starting 00 00 00 0A.
				dos.writeInt(data.length);
				dos.write(data);
			}
			dos.flush();
		} catch (IOException e) {
			throw new KLMException(e);
		}
		return bos.toByteArray();
	}

	public void mergeTable(byte[] table) throws KLMException {
		throw new KLMException("Importing a drive table needs the drive entry decoder, which is not available.");
	}

	public void overrideTable(byte[] table) throws KLMException {
		throw new KLMException("Importing a drive table needs the drive entry decoder, which is not available.");
	}

	private boolean matches(DriveTableEntry entry, Map attributes) throws KLMException {
		// No attributes means no filter, so every entry matches, and an empty map matches every
		// entry as well.
		if (attributes == null) {
			return true;
		}
		for (Object o : attributes.entrySet()) {
			Map.Entry attr = (Map.Entry) o;
			if (!entry.equalsEntry((String) attr.getKey(), attr.getValue())) {
				return false;
			}
		}
		return true;
	}

	private void store() throws KLMException {
		if (tableFile == null) {
			return;
		}
		// The bytes are built before the file is opened, so a failing export leaves the old file
		// untouched, while opening the file truncates it.
		byte[] data = export();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tableFile);
			fos.write(data);
		} catch (IOException e) {
			debug.trace("drivetable", CLASS_NAME, "store()", e);
			throw new KLMException(e);
		} finally {
			if (fos != null) {
				try {
					// Errors on close are ignored.
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static String key(byte[] sn) {
		// Hex text gives byte arrays value-based keys, so two arrays with the same bytes find the
		// same entry.
		return TKLMUtil.byteArrayToHexString(sn);
	}
}
