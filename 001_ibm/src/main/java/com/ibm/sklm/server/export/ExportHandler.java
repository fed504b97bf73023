/*
 * Runs one key group export at a time through a single shared instance. export checks that no
 * import or other export is running and validates the password and directory. It then finds the
 * group, creates a random AES-256 export key and stores that key in a password-protected JCEKS
 * keystore inside a temporary directory. It writes a data-store row for the operation, calls
 * writeExportFile to build the jar, and afterwards updates the row with the summary and final
 * status. writeExportFile calls itself once per member of a user-defined group. Callers can poll
 * isRunning, result and exportFilePath; the finally block deletes the temporary directory if it
 * exists and clears the running flag.
 */
package com.ibm.sklm.server.export;

import com.ibm.sklm.server.migrate.backup.JarFileUtils;
import com.ibm.sklm.server.migrate.ekm21.backup.util.FileUtil;
import com.ibm.sklm.server.migrate.manifest.schema.FileType;
import com.ibm.sklm.server.migrate.manifest.schema.InfoType;
import com.ibm.sklm.server.migrate.manifest.schema.KLMType;
import com.ibm.sklm.server.migrate.manifest.schema.SourceOSType;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KMTExportKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroupMember;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo;
import com.ibm.tklm.mbeanclient.ExportService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.backup.BackupRestoreUtils;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.crypto.KeyGenerator;
import javax.xml.datatype.DatatypeFactory;

/**
 * Exports a key group into a password-protected export file (sklm_v<version>_<time>_export.exp)
 * that ImportHandler reads: a jar whose manifest describes the group (KEYGROUP_*) and each item
 * (EXPORT-TYPE, ITEM-TYPE, ...). The items are the export keystore (JCEKS, protected by the
 * password, holding the random AES-256 export key under export-key-alias), the truststore, the
 * group's database archive (devices/, keys/, certs/, kmtgroups/ pages, key material re-encrypted
 * under the export key by the data store) and a JSON summary (ExportContentInfo). A user-defined
 * group holds one nested export file per member group instead of a database archive. Every item
 * but the keystores is encrypted with the export key.
 */
public class ExportHandler implements ExportType {

	private static final String CLASS_NAME = ExportHandler.class.getName();
	private static KMSDebug debug = KMSDebug.getInstance();

	/**
	 * Written into the manifest as the product version; VERSION_NUMBER is the part that goes into
	 * file names.
	 */
	private static final String PRODUCT_VERSION = "2.7.0.3 201712220349";
	private static final String VERSION_NUMBER = "2.7.0.3";
	/**
	 * createExportFileName joins these as sklm_v + VERSION_NUMBER + "_" + <time> + "_export", and
	 * export then appends EXPORT_FILENAME_EXTENSION to get the target path.
	 */
	public static final String EXPORT_FILENAME_PREFFIX = "sklm_v";
	public static final String EXPORT_FILENAME_SUFFIX = "export";
	public static final String EXPORT_FILENAME_EXTENSION = ".exp";
	public static final String EXPORT_KEY_STORE_FILE = "exportKeyStore.jceks";
	/**
	 * The export key is stored in the keystore under this alias, so anything reading the keystore
	 * back must use the same alias and the export password.
	 */
	public static final String EXPORT_KEY_ALIAS = "export-key-alias";
	public static final String TRUSTSTORE_FILE = "tklmTruststore.jceks";
	private static final String SUMMARY_FILE = "summary.json";
	/**
	 * Used for FILE-DATE and the database item's timestamp, always formatted in GMT by the
	 * callers.
	 */
	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ssZ";
	/**
	 * Recorded in the manifest and passed to writeJar. Because export always supplies a key,
	 * writeJar encrypts with that key and not with a PBE algorithm derived from this name.
	 */
	private static final String ALGORITHM = "AES";
	private static final int AES_KEY_SIZE = 256;

	private static PropertyResource resource = null;

	static {
		// Messages are formatted in the US locale and are only used for debug traces here.
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
	}

	/**
	 * Created lazily in getInstance, which is synchronized so concurrent first calls cannot create
	 * two instances.
	 */
	private static ExportHandler theInstance = null;

	/**
	 * Run state that callers poll. export resets it under this object's monitor, the same monitor
	 * isRunning() and getResult() use.
	 */
	private boolean isRunning = false;
	private int result = -1;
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

	public synchronized int getResult() {
		return result;
	}

	public String getExportFilePath() {
		return exportFilePath;
	}

	/**
	 * Exports the key group named keyGroupName (a KMT_KEY_GROUPS group, or a device group by its
	 * name) into exportDir. Returns the ExportService.RESULT ordinal.
	 */
	public int export(String keyGroupName, String exportDir, String password, String description) throws KLMException {
		final String METHOD_NAME = "export";
		Object[] params = { keyGroupName, exportDir };
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, params);
		// One start time serves the file name, the operation row, the manifest time and the
		// total-time trace.
		Date startTime = new Date();

		// An export cannot start while an import runs, nor while another export runs.
		synchronized ("EXPORT_IMPORT_LOCK") {
			// The string literal is interned, so every call of export synchronizes on the same
			// object. The import check and the setting of isRunning therefore happen together,
			// with no gap for a second export.
			if (ImportHandler.getInstance().isRunning()) {
				String messageId = "CTGKM2912W";
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, (Object[]) null));
				throw new KLMException(messageId, (Object[]) null);
			}
			synchronized (this) {
				if (isRunning) {
					String messageId = "CTGKM2913W";
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, (Object[]) null));
					throw new KLMException(messageId, (Object[]) null);
				}
				// A new run starts with result -1 and no file path, so a caller polling during the
				// run never sees the previous run's outcome.
				isRunning = true;
				result = -1;
				exportFilePath = null;
			}
		}

		File tempDirFile = null;
		KMTExportKeyGroup operation = null;
		DataStoreLocal ds = null;
		debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire exportImportWriteLock lock");
		try {
			// Released in the finally block however the try block ends.
			KLMLock.exportImportWriteLock.tryLock();
			// A null or empty password is rejected before anything is written, because the
			// password protects both the keystore entry and the keystore file.
			if (password == null || password.length() == 0) {
				String messageId = "CTGKM0944E";
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, (Object[]) null));
				throw new KLMException(messageId, (Object[]) null);
			}
			// A null exportDir, or a path that is not an existing directory, fails with CTGKM0901E
			// carrying the given path.
			File dir = exportDir == null ? null : new File(exportDir);
			if (dir == null || !dir.isDirectory()) {
				String messageId = "CTGKM0901E";
				Object[] args = { exportDir };
				throw new KLMException(messageId, args);
			}
			ds = BackupRestoreUtils.getDataStore();
			// Device groups are looked up first, so a device group name wins over a KMT_KEY_GROUPS
			// group with the same name.
			KMTKeyGroup keyGroup = findKeyGroup(ds, keyGroupName);
			if (keyGroup == null) {
				throw new KLMException("Key group " + keyGroupName + " not found");
			}

			String fileName = createExportFileName(startTime);
			// The temporary directory lives inside exportDir and holds the keystore, summaries,
			// nested member files and the database archive until the finally block deletes it.
			tempDirFile = BackupRestoreUtils.createTempDirectory(dir.getAbsolutePath(), fileName);
			// The same password chars and export key are reused for every nested member file, so a
			// whole user-defined export opens with one password.
			char[] passwordChars = password.toCharArray();
			Key exportKey = createExportKey();
			File keyStoreFile = writeExportKeyStore(tempDirFile, exportKey, passwordChars);

			String targetPath = new File(dir, fileName + EXPORT_FILENAME_EXTENSION).getAbsolutePath();
			// Set before any jar is written so the catch block can delete a partially written
			// file.
			exportFilePath = targetPath;

			// Goes into the manifest's export UUID and into the summary file name.
			String uuid = UUID.randomUUID().toString();
			operation = new KMTExportKeyGroup();
			// The export's own row has a UUID of its own: an import of this file files its row
			// under the file's UUID.
			operation.setExportUUID(UUID.randomUUID().toString());
			operation.setStartTime(new Timestamp(startTime.getTime()));
			operation.setOperation(ExportService.OPEARTION.EXPORT.ordinal());
			// The row's device type field receives the group name.
			operation.setDeviceType(keyGroup.getName());
			operation.setDescription(description);
			operation.setFileName(targetPath);
			// The row starts with status -1, the reset value of result, until the success or
			// failure update replaces it.
			operation.setStatus(result);
			// The row is created before the file is written, so the failure path has a row to mark
			// as FAILURE.
			ds.createExportKeyGroupOperationEntry(operation);

			String summary = writeExportFile(ds, keyGroup, uuid, targetPath, description, passwordChars, exportKey,
					keyStoreFile, tempDirFile, startTime);

			// result becomes SUCCESS only after writeExportFile returns; the row is then updated
			// by its own export UUID with the end time and summary.
			result = ExportService.RESULT.SUCCESS.ordinal();
			operation.setEndTime(new Timestamp(new Date().getTime()));
			operation.setSummary(summary);
			operation.setStatus(result);
			ds.updateExportKeyGroupOperationEntry(operation.getExportUUID(), operation);
		} catch (Throwable th) {
			result = ExportService.RESULT.FAILURE.ordinal();
			// The partial or complete target file is removed, so a failed export leaves no .exp
			// file behind.
			if (exportFilePath != null) {
				File f = new File(exportFilePath);
				if (f.exists()) {
					f.delete();
				}
			}
			// The row update can fail too, for example when the row was never created. That error
			// is only traced, so the original failure is still the one reported.
			if (operation != null && ds != null) {
				try {
					operation.setEndTime(new Timestamp(new Date().getTime()));
					operation.setStatus(result);
					ds.updateExportKeyGroupOperationEntry(operation.getExportUUID(), operation);
				} catch (Exception e) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
				}
			}
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, th);
			// KLMExceptions pass through unchanged; any other throwable is wrapped as CTGKM2911E
			// with the target path and its message.
			if (th instanceof KLMException) {
				throw (KLMException) th;
			}
			String messageId = "CTGKM2911E";
			Object[] args = new Object[] { exportFilePath, th.getMessage() };
			throw new KLMException(messageId, args, th);
		} finally {
			// Runs on success as well, so only the finished .exp file remains in exportDir.
			if (tempDirFile != null && tempDirFile.exists()) {
				FileUtil.deleteDirectory(tempDirFile);
			}
			// Cleared under the monitor so the next export can start.
			synchronized (this) {
				isRunning = false;
			}
			debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "release exportImportWriteLock lock");
			KLMLock.exportImportWriteLock.unlock();
			Date endTime = new Date();
			// The elapsed milliseconds are divided by 1000.0; for example, 2500 ms is logged as
			// 2.5 seconds.
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Total time: {0} seconds",
					new Object[] { Double.valueOf((endTime.getTime() - startTime.getTime()) / 1000.0) });
			debug.exit("klmapi", CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	/**
	 * The device group of that name, described as a device key group (UUID and reference
	 * identifier = the device group's id, with its base family, which the KMT_KEY_GROUPS row of a
	 * device group lacks); otherwise a group of KMT_KEY_GROUPS by name.
	 */
	private KMTKeyGroup findKeyGroup(DataStoreLocal ds, String keyGroupName) throws KLMException {
		KLMDeviceType deviceType = ds.lookupDeviceType(keyGroupName);
		if (deviceType != null) {
			return toKeyGroup(deviceType);
		}
		return ds.searchKeyGroupByName(keyGroupName);
	}

	/**
	 * The device group's instance id, as a string, serves as both UUID and reference identifier;
	 * the description is left empty and the group type is set to device.
	 */
	private KMTKeyGroup toKeyGroup(KLMDeviceType deviceType) {
		KMTKeyGroup keyGroup = new KMTKeyGroup();
		keyGroup.setUuid(String.valueOf(deviceType.getInstanceId()));
		keyGroup.setName(deviceType.getName());
		keyGroup.setDescription("");
		keyGroup.setKeyGroupType(KMTKeyGroup.GROUP_TYPE_DEVICE);
		keyGroup.setReferenceIdentifier(String.valueOf(deviceType.getInstanceId()));
		keyGroup.setBaseFamilyId(deviceType.getBaseDeviceFamily());
		return keyGroup;
	}

	/**
	 * The member groups of a user-defined group: a device member's id is its device group's id.
	 */
	private List<KMTKeyGroup> getMemberGroups(DataStoreLocal ds, KMTKeyGroup keyGroup) throws KLMException {
		// Returns an empty list when the data store returns no members.
		List<KMTKeyGroup> groups = new ArrayList<KMTKeyGroup>();
		List<KMTKeyGroupMember> members = ds.getKeyGroupMembersForAKeyGroup(keyGroup.getUuid());
		if (members == null) {
			return groups;
		}
		for (KMTKeyGroupMember member : members) {
			// The member id is tried first as a key group id. Only a device-type member that is
			// not found that way is looked up as a numeric device group id.
			KMTKeyGroup memberGroup = ds.searchKeyGroup(member.getMemberId());
			if (memberGroup == null && member.getMemberType() == KMTKeyGroup.GROUP_TYPE_DEVICE) {
				try {
					KLMDeviceType deviceType = ds.lookupDeviceType(Integer.parseInt(member.getMemberId()));
					if (deviceType != null) {
						memberGroup = toKeyGroup(deviceType);
					}
				} catch (NumberFormatException e) {
					debug.trace("klmapi", CLASS_NAME, "getMemberGroups", "not a device group id: " + member.getMemberId());
				}
			}
			if (memberGroup != null) {
				groups.add(memberGroup);
			}
		}
		return groups;
	}

	/**
	 * Writes one export file for keyGroup at targetPath and returns its JSON summary.
	 */
	private String writeExportFile(DataStoreLocal ds, KMTKeyGroup keyGroup, String uuid, String targetPath,
			String description, char[] passwordChars, Key exportKey, File keyStoreFile, File tempDirFile,
			Date startTime) throws Exception {
		// The manifest model is filled first; createManifest later turns it into jar manifest
		// attributes.
		Export export = new Export();
		export.setUuid(uuid);
		export.setKeyGroupInfo(keyGroup);
		export.setInfo(new InfoType());
		export.setKLMInfo(new KLMType());
		export.setSourceOS(new SourceOSType());
		export.getInfo().setPath(targetPath);
		export.getInfo().setVersion(EXPORT_VERSION);
		export.getInfo().setAlgorithm(ALGORITHM);
		export.getInfo().setCreatedBy(TKLMUtil.getCallerId());
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(startTime);
		// The XMLGregorianCalendar's string form becomes the manifest's export timestamp.
		export.getInfo().setTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal));
		export.getKLMInfo().setProductVersion(PRODUCT_VERSION);
		export.getKLMInfo().setProductHome(BackupRestoreUtils.getConfigLocation());
		export.getSourceOS().setType(BackupRestoreUtils.getOS());
		export.getSourceOS().setDescription(BackupRestoreUtils.getOSDetails());

		// The "!INTERNAL" marker in this entry name makes createManifest add EXTRA_ATTR=INTERNAL
		// to its section. The random UUID keeps entry names unique even when two items share a
		// file name.
		export.getFiles().add(createItem(keyStoreFile, ITEM_TYPE.KEYSTORE + "!" + MANIFEST_ATTRIBUTE_INTERNAL + "-"
				+ UUID.randomUUID() + "_" + EXPORT_KEY_STORE_FILE, ITEM_TYPE.KEYSTORE, EXPORT_TYPE.FILE));

		KeyGroupDBManifestInfo dbManifestInfo = null;
		// Each member gets its own nested export file in the shared temporary directory, with a
		// fresh UUID and its own copy of the keystore. A member that is itself user-defined
		// recurses further.
		if (keyGroup.isUserDefined()) {
			for (KMTKeyGroup memberGroup : getMemberGroups(ds, keyGroup)) {
				String memberFileName = EXPORT_FILENAME_PREFFIX + VERSION_NUMBER + "_" + UUID.randomUUID() + "_"
						+ EXPORT_FILENAME_SUFFIX + EXPORT_FILENAME_EXTENSION;
				String memberPath = tempDirFile.getAbsolutePath() + File.separator + memberFileName;
				// The nested file is written before it is listed, so createManifest can read its
				// real size and date.
				writeExportFile(ds, memberGroup, UUID.randomUUID().toString(), memberPath, description, passwordChars,
						exportKey, keyStoreFile, tempDirFile, startTime);
				export.getFiles().add(createItem(new File(memberPath), ITEM_TYPE.KEYGROUP + "-" + UUID.randomUUID()
						+ "_" + memberFileName, ITEM_TYPE.KEYGROUP, EXPORT_TYPE.FILE));
			}
		} else {
			// A group that is not user-defined gets the truststore, but only when the file exists
			// under the configuration location's keystore folder.
			File truststore = new File(BackupRestoreUtils.getConfigLocation() + File.separator + "keystore"
					+ File.separator + TRUSTSTORE_FILE);
			if (truststore.exists()) {
				export.getFiles().add(createItem(truststore, ITEM_TYPE.KEYSTORE + "-" + UUID.randomUUID() + "_"
						+ TRUSTSTORE_FILE, ITEM_TYPE.KEYSTORE, EXPORT_TYPE.FILE));
			}
			// The database archive is named after the target file. The data store writes it into
			// the temporary directory from the group's reference identifier and the export key.
			String dbFileName = new File(targetPath).getName();
			dbManifestInfo = ds.exportDeviceBasedKeyGroup(tempDirFile.getAbsolutePath(), dbFileName,
					keyGroup.getReferenceIdentifier(), exportKey);
			File dbArchive = new File(dbManifestInfo.getFileName());
			FileType dbItem = createItem(dbArchive, ITEM_TYPE.META_DATA + "_" + dbArchive.getName(),
					ITEM_TYPE.META_DATA, EXPORT_TYPE.DATABASE);
			// Only the database item has a backup timestamp, which gives its manifest section the
			// item timestamp attribute.
			dbItem.setBackupTimestamp(getTimestampString(DATE_FORMAT, startTime, TimeZone.getTimeZone("GMT")));
			export.getFiles().add(dbItem);
		}

		// The summary lists every other item, so it is written last.
		ExportContentInfo contentInfo = new ExportContentInfo();
		contentInfo.setDescription(description);
		contentInfo.setKeyGroup(keyGroup);
		contentInfo.setExport(export);
		// Only groups that are not user-defined have database manifest info to put into the
		// summary.
		if (dbManifestInfo != null) {
			contentInfo.setKeyGroupDBManifestInfo(dbManifestInfo);
		}
		String summary = contentInfo.getJSON().toString();
		// Prefixing the file name with the UUID keeps the summaries of nested member files apart
		// in the shared temporary directory.
		File summaryFile = new File(tempDirFile, uuid + "_" + SUMMARY_FILE);
		Writer w = new OutputStreamWriter(new FileOutputStream(summaryFile), StandardCharsets.UTF_8);
		try {
			w.write(summary);
		} finally {
			w.close();
		}
		export.getFiles().add(createItem(summaryFile, ITEM_TYPE.SUMMARY + "-" + UUID.randomUUID() + "_" + SUMMARY_FILE,
				ITEM_TYPE.SUMMARY, EXPORT_TYPE.FILE));

		// Called only after every item has been added, because it reads each item's file size and
		// date from disk and sets the info description.
		Manifest manifest = createManifest(export, description);
		List<String[]> items = new ArrayList<String[]>();
		for (FileType item : export.getFiles()) {
			items.add(new String[] { item.getName(), item.getPath(), item.getBackupType(), item.getType() });
		}
		// writeJar stores keystore items as they are, encrypts the others with the export key, and
		// compresses the database item before encrypting it.
		JarFileUtils.writeJar(targetPath, manifest, items, passwordChars, exportKey, tempDirFile, ALGORITHM);

		// The database archive is deleted right away; every other temporary file is left for
		// export's finally block.
		if (dbManifestInfo != null) {
			new File(dbManifestInfo.getFileName()).delete();
		}
		return summary;
	}

	/**
	 * The enum names stored here are what JarFileUtils compares against: KEYSTORE for the item
	 * type, and a DATABASE prefix for the backup type.
	 */
	private FileType createItem(File file, String jarEntryName, ITEM_TYPE itemType, EXPORT_TYPE exportType) {
		FileType item = new FileType();
		item.setPath(file.getAbsolutePath());
		item.setName(jarEntryName);
		item.setType(itemType.name());
		item.setBackupType(exportType.name());
		return item;
	}

	private Manifest createManifest(Export export, String description) throws IOException, KLMException {
		Manifest man = new Manifest();
		Attributes global = man.getMainAttributes();
		global.put(Attributes.Name.MANIFEST_VERSION, MANIFEST_VERSION);
		global.put(Attributes.Name.CONTENT_TYPE, CONTENT);
		// A description that is null, or blank after cleaning, becomes CONTENT. The cleaned text
		// is also written back into the model's info.
		String desc = checkManifestAttribute(description);
		if (desc == null || desc.length() == 0) {
			desc = CONTENT;
		}
		export.getInfo().setDescription(desc);
		KMTKeyGroup keyGroup = export.getKeyGroupInfo();
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_UUID), export.getUuid());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_DESCRIPTION), desc);
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_FILE_PATH), export.getInfo().getPath());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_PRODUCT_VERSION), export.getKLMInfo().getProductVersion());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_SOURCE_OS_DESCRIPTION), export.getSourceOS().getDescription());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_SOURCE_OSTYPE), export.getSourceOS().getType());
		// InetAddress.getLocalHost throws UnknownHostException when the local host name cannot be
		// resolved, and that fails the whole export.
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_SOURCE_MACHINE_IP), InetAddress.getLocalHost().getHostAddress());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_TIMESTAMP), export.getInfo().getTime().toString());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_VERSION), export.getInfo().getVersion());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_PRODUCT_HOME), export.getKLMInfo().getProductHome());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_CREATED_BY), export.getInfo().getCreatedBy());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_ALGORITHM), export.getInfo().getAlgorithm());
		global.put(new Attributes.Name("KEYGROUP_UUID"), keyGroup.getUuid());
		global.put(new Attributes.Name("KEYGROUP_NAME"), keyGroup.getName());
		// nonNull writes an empty string when the group has no description or reference
		// identifier.
		global.put(new Attributes.Name("KEYGROUP_DESCRIPTION"), nonNull(checkManifestAttribute(keyGroup.getDescription())));
		global.put(new Attributes.Name("KEYGROUP_REF_ID"), nonNull(keyGroup.getReferenceIdentifier()));
		global.put(new Attributes.Name("KEYGROUP_TYPE"), String.valueOf(keyGroup.getKeyGroupType()));
		// A negative base family id leaves the attribute out; the device group path sets it from
		// the device type.
		if (keyGroup.getBaseFamilyId() >= 0) {
			global.put(new Attributes.Name("KEYGROUP_BASEFAMILY_ID"), String.valueOf(keyGroup.getBaseFamilyId()));
		}

		// One named section per item, keyed by its jar entry name. Size and date come from the
		// file now, and File.length() gives 0 for a missing file.
		for (FileType item : export.getFiles()) {
			File f = new File(item.getPath());
			Attributes attr = new Attributes();
			attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_TYPE), item.getBackupType());
			attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_ITEM_TYPE), item.getType());
			attr.put(new Attributes.Name("ORIGINAL-FILE-PATH"), item.getPath());
			attr.put(new Attributes.Name("FILE-SIZE"), String.valueOf(f.length()));
			attr.put(new Attributes.Name("FILE-DATE"),
					getTimestampString(DATE_FORMAT, new Date(f.lastModified()), TimeZone.getTimeZone("GMT")));
			// The check is "> 0", not ">= 0", so the marker counts only when something comes
			// before it, as the KEYSTORE prefix does in the keystore item's name.
			if (item.getName().indexOf("!" + MANIFEST_ATTRIBUTE_INTERNAL) > 0) {
				attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXTRA_ATTR), MANIFEST_ATTRIBUTE_INTERNAL);
			}
			if (item.getBackupTimestamp() != null) {
				attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXPORT_ITEM_TIMESTAMP), item.getBackupTimestamp());
			}
			man.getEntries().put(item.getName(), attr);
		}
		return man;
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	private String createExportFileName(Date startTime) {
		// Formatted in the JVM's default time zone, with the numeric offset supplied by Z.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssZ");
		return EXPORT_FILENAME_PREFFIX + VERSION_NUMBER + "_" + formatter.format(startTime) + "_" + EXPORT_FILENAME_SUFFIX;
	}

	private Key createExportKey() throws Exception {
		KeyGenerator keygen = KeyGenerator.getInstance(ALGORITHM);
		keygen.init(AES_KEY_SIZE);
		return keygen.generateKey();
	}

	/**
	 * The export key in a JCEKS keystore protected by the export password, as ImportHandler reads
	 * it back.
	 */
	private File writeExportKeyStore(File tempDirFile, Key exportKey, char[] passwordChars) throws Exception {
		// Loading with a null stream creates an empty keystore. The one password protects both the
		// secret-key entry, which has no certificate chain, and the store file.
		KeyStore keyStore = KeyStore.getInstance("JCEKS");
		keyStore.load(null, passwordChars);
		keyStore.setKeyEntry(EXPORT_KEY_ALIAS, exportKey, passwordChars, null);
		File keyStoreFile = new File(tempDirFile, EXPORT_KEY_STORE_FILE);
		FileOutputStream fos = new FileOutputStream(keyStoreFile);
		try {
			keyStore.store(fos, passwordChars);
		} finally {
			fos.close();
		}
		return keyStoreFile;
	}

	/**
	 * A manifest attribute is one line: newlines become blanks, the ends are trimmed. null stays
	 * null.
	 */
	public static String checkManifestAttribute(String attributeValue) {
		if (attributeValue == null) {
			return attributeValue;
		}
		// For example, " a\nb " becomes "a b".
		return attributeValue.replace('\n', ' ').trim();
	}

	public static String getTimestampString(String pattern, Date timestamp, TimeZone zone) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		// A null zone keeps the formatter's default time zone.
		if (zone != null) {
			formatter.setTimeZone(zone);
		}
		return formatter.format(timestamp);
	}
}
