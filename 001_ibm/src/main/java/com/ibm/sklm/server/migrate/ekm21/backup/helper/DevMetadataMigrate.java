/*
 * Construction runs init, which fails at once when METADATA_FILE names a file that does not exist,
 * so migrate only has to handle an unset setting. Rows are gathered in memory in deviceAuditData,
 * which a caller reads through getDeviceAuditData after migrate; no table is written here. The
 * device map passed in, keyed by drive serial number, is only read, to give each row its device
 * type name.
 */
package com.ibm.sklm.server.migrate.ekm21.backup.helper;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.sklm.server.migrate.ekm21.backup.MigrationConfigEKM21;
import com.ibm.sklm.server.migrate.ekm21.backup.MigrationConfigPropertiesEKM21;
import com.ibm.sklm.server.migrate.ekm21.backup.util.KLMDeviceType;
import com.ibm.sklm.server.migrate.ekm21.common.UUIDFactory;
import com.ibm.sklm.server.migrate.ekm21.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns the tape-key manager's key usage events (the <KeyUsageEvents> file that EKMFileFixer
 * repairs; METADATA_FILE of backup.properties) into device audit rows (KMT_DEVAUDIT). The file is
 * repaired first. Each <KeyUsageEvent> gives one row: volSer is the volume serial, the drive
 * serial number (serialNumber, driveSerialNumber, driveSN), WWN, key aliases (keyAlias1,
 * keyAlias2), key identifier (dki, keyId) and time (timeStamp, time, date) fill their columns,
 * any other child goes into EXTATTR as name=value pairs. The device group name comes from the
 * migrated drive with that serial number.
 */
public class DevMetadataMigrate extends MigrateComp {

	private static final String CLASS = DevMetadataMigrate.class.getName();

	private final EKM21Debug debug = EKM21Debug.getInstance();
	private final Properties config;
	/**
	 * Maps a drive serial number to the migrated drive rows with that number. It may be null, and
	 * then no row gets a device type name.
	 */
	private final Map<String, List<SKLMDB.KMTDEVICE.Row>> deviceSrNoMap;
	/**
	 * Null when METADATA_FILE is unset; migrate then returns without adding rows.
	 */
	private String metadataFile;

	private final SKLMDB deviceAuditData = new SKLMDB();

	public DevMetadataMigrate(Properties prop, Map<String, List<SKLMDB.KMTDEVICE.Row>> deviceSrNoMap)
			throws KeyManagerException {
		this.config = prop;
		this.deviceSrNoMap = deviceSrNoMap;
		// migrate adds rows through getKMTDEVAUDIT(), so the table holder is created here first.
		deviceAuditData.setKMTDEVAUDIT(new SKLMDB.KMTDEVAUDIT());
		init();
	}

	@Override
	public void init() throws KeyManagerException {
		metadataFile = MigrationConfigEKM21.getInstance().getProperty(MigrationConfigPropertiesEKM21.METADATA_FILE);
		// An unset setting is allowed and means there are no events. A set but missing path fails
		// at construction rather than partway through migrate.
		if (metadataFile != null && !new File(metadataFile).exists()) {
			throw new KeyManagerException("Key usage event file " + metadataFile + " not found");
		}
	}

	@Override
	public void migrate() throws KeyManagerException {
		String methodName = "migrate";
		debug.entry("all", CLASS, methodName);
		if (metadataFile == null) {
			debug.trace("all", CLASS, methodName, "No key usage event file: no device metadata to migrate");
			debug.exit("all", CLASS, methodName);
			return;
		}
		try {
			// The repair is given the .tmp path, which is deleted afterwards, and the parse then
			// reads the original path.
			EKMFileFixer.fixXMLFile(metadataFile, metadataFile + ".tmp");
			new File(metadataFile + ".tmp").delete();
			Document doc = XmlFileReader.parse(metadataFile);
			for (Element event : XmlFileReader.elements(doc.getDocumentElement(), "KeyUsageEvent")) {
				SKLMDB.KMTDEVAUDIT.Row row = new SKLMDB.KMTDEVAUDIT.Row();
				row.setUUID(UUIDFactory.getInstance().createUUID("DEVAUDIT"));
				StringBuilder extattr = new StringBuilder();
				NodeList children = event.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node n = children.item(i);
					if (!(n instanceof Element)) {
						continue;
					}
					Element e = (Element) n;
					// Values are trimmed, so whitespace around them in the XML never reaches the
					// columns.
					String value = e.getTextContent().trim();
					if (XmlFileReader.matches(e, "volSer")) {
						row.setVOLSERIALNO(value);
					} else if (XmlFileReader.matches(e, "serialNumber", "driveSerialNumber", "driveSN")) {
						row.setSERIALNO(value);
					} else if (XmlFileReader.matches(e, "wwn", "worldWideName")) {
						row.setWWN(value);
					} else if (XmlFileReader.matches(e, "keyAlias1", "alias1")) {
						row.setKEYALIAS1(value);
					} else if (XmlFileReader.matches(e, "keyAlias2", "alias2")) {
						row.setKEYALIAS2(value);
					} else if (XmlFileReader.matches(e, "dki", "keyId")) {
						row.setDKI(value);
					} else if (XmlFileReader.matches(e, "timeStamp", "time", "date")) {
						// A time that fits none of the formats leaves TIMESTAMP unset instead of
						// failing the event.
						Date date = parseDate(value);
						if (date != null) {
							GregorianCalendar cal = new GregorianCalendar();
							cal.setTime(date);
							row.setTIMESTAMP(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal));
						}
					} else {
						// Unmatched children are joined as name=value with ';' between them. For
						// example, <slot>4</slot> followed by <lib>A</lib> gives slot=4;lib=A.
						if (extattr.length() > 0) {
							extattr.append(';');
						}
						extattr.append(e.getTagName()).append('=').append(value);
					}
				}
				if (extattr.length() > 0) {
					row.setEXTATTR(extattr.toString());
				}
				// The lookup runs after all children have been read, because the serial number
				// element may come after the others.
				row.setDEVICETYPENAME(deviceTypeName(row.getSERIALNO()));
				deviceAuditData.getKMTDEVAUDIT().getRow().add(row);
			}
		} catch (KeyManagerException e) {
			throw e;
		} catch (Exception e) {
			debug.trace("all", CLASS, methodName, e);
			throw new KeyManagerException(e);
		}
		dumpStat();
		debug.exit("all", CLASS, methodName);
	}

	/**
	 * Only the first drive listed under the serial number decides the name. An unknown serial, a
	 * null type, or a type other than TS3592 or LTO gives null.
	 */
	private String deviceTypeName(String serialNo) {
		if (serialNo == null || deviceSrNoMap == null) {
			return null;
		}
		List<SKLMDB.KMTDEVICE.Row> devices = deviceSrNoMap.get(serialNo);
		if (devices == null || devices.isEmpty() || devices.get(0).getDEVICETYPE() == null) {
			return null;
		}
		int type = devices.get(0).getDEVICETYPE();
		if (type == KLMDeviceType.DefaultDeviceType.TS3592.ordinal()) {
			return "3592";
		}
		if (type == KLMDeviceType.DefaultDeviceType.LTO.ordinal()) {
			return "LTO";
		}
		return null;
	}

	/** An XML dateTime, else a number of milliseconds, else yyyy-MM-dd HH:mm:ss; null if none fits. */
	private static Date parseDate(String value) {
		// Each later format is tried only when the earlier ones throw. The last format is read in
		// the JVM's default time zone.
		try {
			return DatatypeConverter.parseDateTime(value).getTime();
		} catch (RuntimeException e) {
			// not an XML dateTime
		}
		try {
			return new Date(Long.parseLong(value));
		} catch (NumberFormatException e) {
			// not milliseconds
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void dumpStat() {
		// Reports the rows gathered so far; migrate calls it only after every event has been
		// converted.
		System.out.println("Device key usage events migrated : " + deviceAuditData.getKMTDEVAUDIT().getRow().size());
	}

	@Override
	public void rollback() throws Exception {
		// nothing is written to the tape-key manager's files
	}

	/**
	 * Returns the field itself, so rows added by a later migrate call show up in it.
	 */
	public SKLMDB getDeviceAuditData() {
		return deviceAuditData;
	}
}
