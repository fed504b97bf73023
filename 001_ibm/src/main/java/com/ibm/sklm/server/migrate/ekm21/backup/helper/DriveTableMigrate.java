/*
 * Reads a binary drive table file and turns each stored drive record into a device row for the
 * migrated key manager database. The constructor runs init, which finds the file, splits it into
 * length-prefixed records and indexes them by serial number. A later call to migrate walks the
 * loaded records, skips those without a usable serial number, and fills the device list that
 * getDeviceData returns. The loaded records are held in static fields, so every new instance
 * reloads them and replaces what earlier instances read.
 */
package com.ibm.sklm.server.migrate.ekm21.backup.helper;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.sklm.server.migrate.ekm21.backup.util.EKMUtil;
import com.ibm.sklm.server.migrate.ekm21.backup.util.KLMDeviceType;
import com.ibm.sklm.server.migrate.ekm21.backup.util.MigrateUtil;
import com.ibm.sklm.server.migrate.ekm21.common.UUIDFactory;
import com.ibm.sklm.server.migrate.ekm21.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class DriveTableMigrate extends MigrateComp {

	/**
	 * Records in file order, or null when no file path was resolved; migrate treats null as
	 * "nothing to migrate".
	 */
	private static Vector FileData;
	/**
	 * Records keyed by serial number decoded as ISO-8859-1; it is empty, not null, when no file
	 * was loaded.
	 */
	private static Hashtable TableData;
	public static final String DEFAULT_TABLE_FILE = "DT.dat";

	/*
	 * ***********************************************************
	 */
	/*
	 * Tags in Drive Table */
	/*
	 * ***********************************************************
	 */

	public static final String TAPEDRIVE_SN = "SerialNumber";

	public static final String TAPEDRIVE_WWN = "WorldWideName";

	public static final String TAPEDRIVE_CALIAS = "CertAlias";

	public static final String TAPEDRIVE_ADDR = "HostAddress";

	public static final String TAPEDRIVE_ALIAS1 = "AliasOne";

	public static final String TAPEDRIVE_ALIAS2 = "AliasTwo";

	public static final String TAPEDRIVE_DRIVECERT = "DriveCert";

	public static final String TAPEDRIVE_SYMALIAS = "SymAlias";

	public static final String TAPEDRIVE_DAK = "dAK";

	public static final String TAPEDRIVE_DSK = "dSK";

	public static final String TAPEDRIVE_HMAC = "HMACMethod";

	public static final String TAPEDRIVE_HMAC_SECRET = "HMACSecret";

	public static final String TAPEDRIVE_EXTRA_INFO = "ExtraInformation";

	/**
	 * Expected serial number length in bytes; isSSNValid only logs a mismatch and does not reject
	 * on it.
	 */
	public static final int SSN_LENGTH = 12;

	/**
	 * Required world wide name length in bytes; any other length makes the name be ignored.
	 */
	public static final int WWN_LENGTH = 8;


	private static String urlString;

	private EKM21Debug debug;
	private Properties config;
	/**
	 * The device list is attached to this database object in the constructor, so rows added by
	 * migrate show up through getDeviceData.
	 */
	private SKLMDB klmDeviceDB = new SKLMDB();
	private SKLMDB.KMTDEVICE klmDeviceList = new SKLMDB.KMTDEVICE();
	/**
	 * Serial number to device rows, filled only through fillDevSrNoMap; one serial can map to
	 * several rows.
	 */
	private Map<String, List<SKLMDB.KMTDEVICE.Row>> devSrNoMap = new HashMap<String, List<SKLMDB.KMTDEVICE.Row>>();

	String CLASS = DriveTableMigrate.class.getName();

	/**
	 * The device list must be attached before init runs, because init may throw and leave the
	 * object unusable.
	 */
	public DriveTableMigrate(Properties prop) throws KeyManagerException {
		config = prop;
		klmDeviceDB.setKMTDEVICE(klmDeviceList);
		init();
	}

	public SKLMDB getDeviceData() {
		return klmDeviceDB;
	}

	public void init() throws KeyManagerException {

		debug = EKM21Debug.getInstance();
		debug.entry("all", CLASS, " init");
		FileData = loadDriveTableFile();
		if (null != FileData)
			TableData = parseTableData(FileData);
		else
			TableData = new Hashtable();
		debug.exit("all", CLASS, " init");

	}

	private Vector loadDriveTableFile() throws KeyManagerException {
		debug.entry("all", CLASS, " loadDriveTableFile");
		FileInputStream f = null;

		try {

			// The name comes either from the configured URL or from an operating-system default
			// path.
			String tablelocation = getFileName();
			FileInputStream file = null;

			MigrateUtil.checkFile(System.getProperty("EKM_WKG_DIR"), tablelocation, 2);
			String fullPath = MigrateUtil.getFullPath(System.getProperty("EKM_WKG_DIR"), tablelocation);
			// A null or empty resolved path leaves the stream null, so the method returns null
			// instead of throwing.
			if ((fullPath != null) && !fullPath.equals("")) {
				file = new FileInputStream(fullPath);
			}
			f = file;
			if (null == f)
				return null;

			// Each entry is stored as an int length followed by that many bytes
			DataInputStream dis = new DataInputStream(f);
			Vector tablefiledata = new Vector();
			byte[] tmpdata;
			// Each record is a big-endian 4-byte length followed by that many bytes; for example
			// 00 00 00 05 followed by five bytes yields one entry, and reading stops when no bytes
			// remain.
			while (dis.available() >= 1) {
				int size = dis.readInt();
				tmpdata = new byte[size];
				dis.read(tmpdata);
				DriveTableEntry te = createDriveEntry(tmpdata);
				tablefiledata.add(te);
			}
			file.close();
			debug.exit("all", CLASS, " loadDriveTableFile");
			return tablefiledata;

		} catch (Exception e) {
			e.printStackTrace();
			throw new KeyManagerException(e.getLocalizedMessage());
		}
	}

	/**
	 * Builds the serial number index; a null input gives an empty table.
	 */
	private Hashtable parseTableData(Vector data) throws KeyManagerException {

		debug.entry("all", CLASS, " parseTableData");
		Hashtable table = new Hashtable();
		if (data == null)
			return table;

		for (int i = 0; i < data.size(); i++) {
			DriveTableEntry te = (DriveTableEntry) data.elementAt(i);
			String key;
			try {
				// ISO-8859-1 maps each byte to one char, so the key keeps the raw byte values; the
				// platform default charset is the fallback.
				key = new String(te.getSN(), "8859_1");
			} catch (Exception e) {
				key = new String(te.getSN());
			}
			debug.trace("all", CLASS, "parseTableData", "Adding Key:" + key);
			// A repeated serial number replaces the earlier record, so the table keeps only the
			// last one.
			table.put(key, te);
		}
		debug.exit("all", CLASS, " parseTableData");
		return table;
	}

	public DriveTableEntry createDriveEntry(byte[] barray) throws KeyManagerException {

		debug.entry("all", CLASS, " createDriveEntry");
		DriveTableEntry de = new DriveTableEntry();
		de.init(barray);
		debug.exit("all", CLASS, " createDriveEntry");
		return de;

	}

	private String getFileName() throws Exception
	{
		debug.entry("all", CLASS, " getFileName");

		String defaultPath = null;
		try
		{
			urlString = getTrimmedPropertyValue("config.drivetable.file.url");

			if (urlString != null)
			{
				try {
					URL url = new URL(urlString);
					return url.getFile();
				} catch (Exception e) {
					return null;
				}
			}

			String driveLoc = null;
			File file = null;

			// driveLoc is always null here, so the operating-system default path is always chosen
			// when no URL is configured.
			if (driveLoc == null || !(file = new File(driveLoc)).exists()) {
				// The os.name lookup runs inside doPrivileged so it still works under a security
				// manager.
				final String os = (String) AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						return System.getProperty("os.name");
					}
				});
				if (os.startsWith("Windows")) {
					defaultPath = "C:\\Program Files\\IBM\\KeyManagementServer\\" + DEFAULT_TABLE_FILE;
				} else if (os.startsWith("Linux")) {
					defaultPath = "/var/IBM/KeyManagementServer/" + DEFAULT_TABLE_FILE;
				} else {
					defaultPath = "/var/IBM/KeyManagementServer/" + DEFAULT_TABLE_FILE;
				}
			}

			debug.exit("all", CLASS, " getFileName");
			return defaultPath;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Turns each loaded record into a device row; it needs init to have run first and adds to the
	 * same list each time it is called.
	 */
	public void migrate() throws KeyManagerException, CertificateEncodingException {

		String methodName = "migrate";
		debug.entry("all", CLASS, methodName);
		if (FileData == null) {
			debug.trace("all", CLASS, methodName, "DriveTable size is zero: no devices to migrate");
			debug.exit("all", CLASS, methodName);
			return;
		} else {
			debug.trace("all", CLASS, methodName, "Migrating DriveTable with size=" + FileData.size());
			for (int i = 0; i < FileData.size(); i++) {
				DriveTableEntry te = (DriveTableEntry) FileData.elementAt(i);
				debug.trace("all", CLASS, methodName, "Read device from drivetable:" + te.toString());
				byte[] ssn = (byte[]) te.getObject(TAPEDRIVE_SN);
				// Records with no serial number are skipped without a trace message.
				if (ssn != null) {

					// s = serial number as string, ssn = serial number as byte array
					String s;
					try {
						s = new String(ssn, "8859_1");
					} catch (Exception e) {
						s = new String(ssn);
					}
					// Only an all-zero serial number is rejected here.
					if (!isSSNValid(ssn)) {
						debug.trace("all", CLASS, methodName, "Invalid serial number: " + s + " Device will not be migrated");
						continue;
					}
					String wwnString = null;
					byte[] wwn = (byte[]) te.getObject(TAPEDRIVE_WWN);
					// The name is used only if it is exactly eight bytes; otherwise the row gets a
					// single space as its WWN value.
					if (wwn != null && isWWNValid(wwn)) {
						wwnString = EKMUtil.byteArrayToHexString(wwn);
					}

					String devWwnString = " ";
					if (wwnString != null) {
						devWwnString = wwnString;
					}
					debug.trace("all", CLASS, methodName, "Migrating DriveTable with ssn=" + s);
					System.out.println("Migrating DriveTable with ssn=" + s);

					SKLMDB.KMTDEVICE.Row aDev = new SKLMDB.KMTDEVICE.Row();
					aDev.setUUID(UUIDFactory.getInstance().createUUID("DEVICE"));
					aDev.setSERIALNO(s);
					aDev.setWWN(devWwnString);

					// The certificate is stored in its DER encoding as returned by getEncoded.
					X509Certificate certDat = (X509Certificate) te.getObject(TAPEDRIVE_DRIVECERT);
					if (certDat != null) {
						byte[] wrappedCertBytes = certDat.getEncoded();
						aDev.setDEVICECERT(wrappedCertBytes);
					}

					String amaze = (String) te.getObject(TAPEDRIVE_ALIAS1);
					String smaze = (String) te.getObject(TAPEDRIVE_ALIAS2);
					String symalias = (String) te.getObject(TAPEDRIVE_SYMALIAS);

					if (amaze != null)
						aDev.setKEYALIAS1(amaze);

					if (smaze != null)
						aDev.setKEYALIAS2(smaze);

					if (symalias != null)
						aDev.setSYMALIAS(symalias);

					// Alias1 or alias2 present, or a fourth serial character of C, A or B, selects
					// the TS3592 type; otherwise a symmetric alias selects LTO; otherwise the type
					// is UNKNOWN. For example serial "123C45678901" with no aliases becomes TS3592
					// through its fourth character.
					int devType = determineDeviceTypeFromSSN(s);
					if (amaze != null || smaze != null ||
							devType == KLMDeviceType.DefaultDeviceType.TS3592.ordinal()) {
						aDev.setDEVICETYPE((short) KLMDeviceType.DefaultDeviceType.TS3592.ordinal());
						aDev.setORIGDEVICETYPE((short) KLMDeviceType.DefaultDeviceType.TS3592.ordinal());
						aDev.setDEVICEPENDING((short) 0);
						countDevicesJag++;
					} else if (symalias != null ||
							devType == KLMDeviceType.DefaultDeviceType.LTO.ordinal()) {
						aDev.setDEVICETYPE((short) KLMDeviceType.DefaultDeviceType.LTO.ordinal());
						aDev.setORIGDEVICETYPE((short) KLMDeviceType.DefaultDeviceType.LTO.ordinal());
						aDev.setDEVICEPENDING((short) 0);
						countDevicesLTO++;
					}
					else {
						aDev.setDEVICETYPE((short) KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
						aDev.setORIGDEVICETYPE((short) KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
						aDev.setDEVICEPENDING((short) 0);
						countDevicesUnknown++;
					}

					/* Default location information */
					aDev.setDEVICETEXT("");

					debug.trace("all", CLASS, methodName, "Migrating device:" + aDev.toString());

					// The row goes into the list attached to klmDeviceDB, which is how it reaches
					// getDeviceData.
					klmDeviceList.getRow().add(aDev);

				}
			}

			// This total counts every record read, including those skipped for a missing or
			// all-zero serial number.
			System.out.println("Total drive data migrated : " + FileData.size());

			dumpStat();

			debug.exit("all", CLASS, methodName);
		}

	}

	/**
	 * Groups device rows by serial number, creating the list on the first row for a serial.
	 */
	public void fillDevSrNoMap(String devSrNo, SKLMDB.KMTDEVICE.Row dev) {
		List<SKLMDB.KMTDEVICE.Row> lst = devSrNoMap.get(devSrNo);
		if (lst == null) {
			lst = new ArrayList<SKLMDB.KMTDEVICE.Row>();
			devSrNoMap.put(devSrNo, lst);
		}

		lst.add(dev);
	}

	int determineDeviceTypeFromSSN(String ssn) {
		int type = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
		char[] c = ssn.toCharArray();
		// Looks only at the fourth character, so the serial must have at least four characters; it
		// never returns LTO, only TS3592 or UNKNOWN.
		if (c[3] == 'C' || c[3] == 'A' || c[3] == 'B') {
			type = KLMDeviceType.DefaultDeviceType.TS3592.ordinal();
		}

		return type;
	}

	public boolean isSSNValid(byte[] ssn) {
		String methodName = "isSSNValid";
		// A wrong length is only logged; the result depends only on the all-zero check below.
		if (ssn.length != SSN_LENGTH) {
			debug.trace("all", CLASS, methodName, "dsn length not correct, expecting " + SSN_LENGTH + ", received " + ssn.length + " returning false");
		}

		boolean allZeros = true;

		// An empty array leaves allZeros true, so it is reported as invalid.
		for (int i = 0; i < ssn.length; i++) {
			if (ssn[i] != 0) {
				allZeros = false;
				break;
			}
		}

		debug.trace("all", CLASS, methodName, "allZeros=" + allZeros);

		if (allZeros) {
			return false;
		}

		return true;
	}

	public boolean isWWNValid(byte[] wwn) {
		String methodName = "isWWNValid";
		if (wwn.length != WWN_LENGTH) {
			debug.trace("all", CLASS, methodName, "wwn length not correct, expecting " + WWN_LENGTH + ", received " + wwn.length + " returning false");
			return false;
		}

		return true;
	}

	public void dumpStat() {
		// The summary goes to the debug trace only, not to standard output.
		int total = countDevicesJag + countDevicesLTO
				+ countDevicesUnknown;

		String lineSep = System.getProperty("line.separator");
		StringBuffer statbuf = new StringBuffer();
		statbuf.append(lineSep + "-----------------------------------------------");
		statbuf.append(lineSep + "JAG devices migrated:\t" + countDevicesJag + lineSep);
		statbuf.append(lineSep + "LTO devices migrated:\t" + countDevicesLTO + lineSep);
		statbuf.append(lineSep + "Unknown devices migrated:\t" + countDevicesUnknown + lineSep);

		statbuf.append(lineSep + "Total devices migrated:\t" + total + lineSep);

		statbuf.append("-----------------------------------------------" + lineSep);

		debug.trace("all", CLASS, "dumpStat", statbuf.toString());
	}

	public void rollback() throws Exception {
	}

	public Map<String, List<SKLMDB.KMTDEVICE.Row>> getDeviceSerialNoMap() {
		return devSrNoMap;
	}

	private String getTrimmedPropertyValue(String propertyName)
	{
		// Returns null when the property is absent, otherwise the value without surrounding
		// whitespace.
		String value = config.getProperty(propertyName);
		if (null != value)
			value = value.trim();
		return value;
	}
}
