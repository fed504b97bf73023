/*
 * Imports key groups from an export jar whose manifest describes the export and every packaged
 * entry; entries are decrypted and unpacked into a temporary directory before use. An import first
 * scans the jar for conflicts with existing data, then records the key group in the data store; a
 * device group then has its database rows restored and its packaged keystores merged into the
 * truststore, while a user-defined group carries nested group jars that are unpacked and imported
 * recursively. One shared instance holds the per-import state in fields: initialize fills
 * importFile, tempDirFile and exportInfo, the later steps read them, and cleanup or
 * cleanupWithoutScheduledTasks clears them, so each step that reads them must run between those
 * two calls. Pollers see the state through isRunning and getProgress, and the conflict report and
 * summary methods reuse the same setup and teardown.
 */
package com.ibm.sklm.server.export;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.sklm.server.migrate.backup.JarFileUtils;
import com.ibm.sklm.server.migrate.backup.RestoreCompatibilityResolver;
import com.ibm.sklm.server.migrate.manifest.schema.FileType;
import com.ibm.sklm.server.migrate.manifest.schema.InfoType;
import com.ibm.sklm.server.migrate.manifest.schema.KLMType;
import com.ibm.sklm.server.migrate.manifest.schema.SourceOSType;
import com.ibm.sklm.server.test.TestFactory;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.sklm.server.migrate.ekm21.backup.util.FileUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.common.vobjects.KMTExportKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroupMember;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo;
import com.ibm.tklm.mbeanclient.ExportService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.backup.BackupRestoreUtils;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.scheduler.SchedulerService;
import com.ibm.tklm.server.scheduler.TaskDueDateComparator;
import com.ibm.tklm.server.wsadmin.WebsphereAdminAdapter;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.security.auth.Subject;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Implementing ExportType brings in the EXPORT_TYPE and ITEM_TYPE enums used unqualified below;
 * manifest strings are compared against their name() values.
 */
public class ImportHandler implements ExportType {
	// For debug trace
	private final static String CLASS_NAME = ImportHandler.class.getName();
	/**
	 * Shared trace sink; "klmapi" traces the steps and "KLMLOCKS" traces the lock points.
	 */
	private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Set true only inside importDeviceBasedKeyGroup, under the instance lock after the running
	 * checks, and set false in its finally block; the importKeyGroup methods only ever set it
	 * false.
	 */
	private boolean isRunning = false;
	/**
	 * Holds an IMPORT_PROGRESS ordinal. A device import moves it through INITIALIZE,
	 * IMPORT_DATABASE, IMPORT_CONFIG_FILES, IMPORT_KEYSTORES and CLEANUP; cleanup sets it back to
	 * IDLE, and the final step leaves it at COMPLETED.
	 */
	private int progress = ExportService.IMPORT_PROGRESS.IDLE.ordinal();
	/**
	 * -1 means no outcome yet; otherwise a RESULT ordinal such as SUCCESS, FAILURE or
	 * IMPORTCONFLICTS. The -1 is also the status stored in the audit entry when that entry is
	 * first created.
	 */
	private int result = -1;
	/**
	 * initialize opens whatever path this holds. Nested imports overwrite it, so a parent writes
	 * its own path back before it initializes again.
	 */
	private String importFilePath = null;
	/**
	 * Password characters used to open the export keystore and to decrypt jar entries. Entry
	 * points set it only for a non-null password, and cleanup does not clear it, so it stays until
	 * a later call replaces it.
	 */
	private char[] p2enc = null;
	/**
	 * Start of the current device import; feeds the audit entry's start time and the total-time
	 * trace.
	 */
	private Date startTime = null;
	/**
	 * Audit record of one device import, created after the preconditions pass and updated with end
	 * time, summary and status.
	 */
	private KMTExportKeyGroup kmtExportKeyGroup;
	/**
	 * The jar being read; set by initialize and reset to null by either cleanup method.
	 */
	private File importFile = null;
	/**
	 * Scratch directory for unpacked entries; set by initialize, deleted and nulled by cleanup. A
	 * null value is how the importKeyGroup methods notice that a nested import has torn down the
	 * shared state.
	 */
	private File tempDirFile = null;
	/**
	 * Descriptor parsed from the jar manifest by readExportDescriptor; null between a cleanup and
	 * the next initialize.
	 */
	private Export exportInfo = null;
	/**
	 * Key loaded from the export keystore by getExportKey and handed to every entry extraction and
	 * to the database import. Neither cleanup method clears it.
	 */
	private Key exportKey = null;
	/**
	 * SimpleDateFormat pattern for the FILE-DATE manifest attribute: dotted year, month and day, a
	 * space, the time, then a numeric zone offset such as +0000.
	 */
	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ssZ";
	/**
	 * Created lazily by getInstance and then reused for every import.
	 */
	private static ImportHandler theInstance = null;
	/**
	 * Message bundle used to format the CTGKM message ids for traces.
	 */
	private static PropertyResource resource = null;
	/**
	 * JNDI name of the scheduler stopped and started through WebsphereAdminAdapter.
	 */
	private static final String TKLM_SCHEDULER_JNDI_NAME = "sched/sklmScheduler";
	/**
	 * Data source name paused and resumed around the import.
	 */
	private static final String TKLM_DATASOURCE_NAME = "SKLM DataSource";
	/**
	 * Scheduler data source name, paused and resumed together with the main data source.
	 */
	private static final String TKLM_SCHEDULER_XA_DATASOURCE_NAME = "SKLM scheduler XA Datasource";
	/**
	 * Extension of the conflict report file written by exportImportConflictReport.
	 */
	private static final String IMPORT_CONFLICT_CSV_FILE_EXTENSION = ".csv";
	/**
	 * Column separator of the CSV report; getSplittedList also uses it to find field boundaries in
	 * the summary lists.
	 */
	private static final String COMMA_SEPARATOR = ",";
	/**
	 * Row terminator of the CSV report.
	 */
	private static final String NEW_LINE_SEPARATOR = "\n";
	/**
	 * Data store for every read and write of key groups, device types, audit entries and
	 * conflicts; filled lazily by initializeDataStore.
	 */
	private DataStoreLocal ds = null;
	
	static {
			// Classes NLS properties
			resource = new PropertyResource("com.ibm.tklm.messages.");
			// Set the default locale to US
			resource.setLocale(Locale.US);
	}

	/**
	 * Private so that getInstance is the only way to obtain the handler.
	 */
	private ImportHandler() {
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards, so all callers
	 * share one set of import fields.
	 */
	public static ImportHandler getInstance() {
		if (theInstance == null) {
			theInstance = new ImportHandler();
		}
		return theInstance;
	}

	/**
	 * Synchronized so a poller sees the flag as last written under the instance lock.
	 */
	public synchronized boolean isRunning() {
		return isRunning;
	}

	/**
	 * Returns the IMPORT_PROGRESS ordinal of the current step.
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * Path of the jar most recently assigned by any entry point, which during a nested import is
	 * the inner jar.
	 */
	public String getImportFilePath() {
		return importFilePath;
	}
	
   /**
    * Looks the data store up once; later calls return early while ds is non-null.
    */
   private void initializeDataStore() throws KLMException {
      if (ds==null) { 
         try {
            ds = BackupRestoreUtils.getDataStore();
         } catch (Throwable ex) {
            // The failure is only printed; unless the fallback below applies, ds stays null and
            // the next call tries the lookup again.
            ex.printStackTrace();
            // for JUNIT test 
            String isStandalone = BackupRestoreUtils.getConfigProperty("isStandalone");
            // With the configuration property isStandalone equal to "true" in any letter case, a
            // test data store stands in for the server one.
            if ( isStandalone != null && isStandalone.equalsIgnoreCase("true")) {
               ds =  TestFactory.getTestDataStore();
            }
         }
      }
   }
	
	/**
	 * Public entry for an import into the jar's own device group; passing no parent makes this the
	 * root call that runs the conflict checks.
	 */
	public int importKeyGroup(String importFilePath, String password, boolean ignoreDeviceGroupConflict) throws KLMException {
		return importKeyGroup(importFilePath, password, ignoreDeviceGroupConflict, null);
	}
	
	/**
	 * Public entry that imports the jar under a newly created device group with the given name
	 * instead of the one stored in the jar.
	 */
	public int importKeyGroupWithNewDeviceGroupName(String importFilePath, String password, String newDeviceGroupName) throws KLMException {
		return importKeyGroup(importFilePath, password, newDeviceGroupName, null);
	}

	/**
	 * Returns a RESULT ordinal. A null parentkeyGroup marks the root call, which alone runs the
	 * conflict scan and creates the device type named newDeviceGroupName; calls for nested jars
	 * pass the enclosing group and skip both. IMPORTCONFLICTS or IMPORTDEVICEGROUPCONFLICTS is
	 * returned before any device type or key group is written.
	 */
	private int importKeyGroup(String importFilePath, String password, String newDeviceGroupName, KMTKeyGroup parentkeyGroup) throws KLMException {
		final String METHOD_NAME = "importKeyGroup(importFilePath, password, newDeviceGroupName, parentkeyGroup)";

		// Stored first because initialize reads the path from this field.
		this.importFilePath = importFilePath;
		
		boolean isRoot = false;
		try {
			if (parentkeyGroup == null) {
				debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire exportImportWriteLock lock");
				initializeDataStore();
				isRoot = true;
			}
			
			// Opens the jar, creates the scratch directory and parses the manifest into
			// exportInfo.
			initialize();
			
			KMTKeyGroup keyGroupInfo = exportInfo.getKeyGroupInfo();
			
			// CTGKM2910E when the descriptor holds no key group information.
			if (keyGroupInfo == null) {
				String messageId = "CTGKM2910E";
				Object[] args = new Object[] { importFilePath };
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);				
			}
			
			KLMDeviceType deviceType = null;			
			if (isRoot) {
				// The scan runs its own initialize and cleanup, so exportInfo is null afterwards;
				// keyGroupInfo survives because it is held in a local variable.
				ImportConflicts importConflicts = getImportKeyGroupConflicts(importFilePath, password);
				if (importConflicts.hasConflicts()) {
					result = ExportService.RESULT.IMPORTCONFLICTS.ordinal();
					return result;
				}
				
				// An existing device type with the requested name blocks the import.
				deviceType = ds.lookupDeviceType(newDeviceGroupName);
				if (deviceType != null) {
					result = ExportService.RESULT.IMPORTDEVICEGROUPCONFLICTS.ordinal();
					return result;
				}

				
				deviceType = new KLMDeviceType();
				deviceType.setName(newDeviceGroupName);
				deviceType.setRoleName(newDeviceGroupName);
				// A base family id of zero or more from the manifest is used as is; otherwise the
				// group uuid must parse as an int, for example "12" gives 12, and a non-numeric
				// uuid ends in CTGKM2911E through the outer catch.
				if (keyGroupInfo.getBaseFamilyId() >= 0) {
					deviceType.setBaseDeviceFamily(keyGroupInfo.getBaseFamilyId());			
				} else {
					deviceType.setBaseDeviceFamily(Integer.parseInt(keyGroupInfo.getUuid()));			
				}
				// The stored device type comes back with its instance id, which the next steps
				// copy into the key group.
				deviceType = ds.createDeviceType(deviceType);	
				
				// manually update keyGroupInfo uuid, name, and referenceIdentifier as it will be used later on in this function
				keyGroupInfo.setUuid(deviceType.getInstanceId() + "");
				// With an instance id of 42, the key group's uuid and reference identifier both
				// become "42" and its name becomes the new device group name.
				keyGroupInfo.setName(deviceType.getName());
				keyGroupInfo.setReferenceIdentifier(deviceType.getInstanceId() + "");
				
				// update keyGroupInfo in exportInfo (read again: the conflict scan cleared it)
				initialize();
				// The second initialize read the manifest again, so the renamed group has to be
				// put back into the fresh descriptor.
				exportInfo.setKeyGroupInfo(keyGroupInfo);
			}
			
			// A lookup by uuid decides between creating and updating the key group.
			KMTKeyGroup searchKeyGroupInfo = ds.searchKeyGroup(keyGroupInfo.getUuid());					
			// A user-defined group is created or overwritten with the jar's values; any other
			// group is only created when missing and is never updated here.
			if (keyGroupInfo.isUserDefined()) {
				if (searchKeyGroupInfo == null) {
					ds.createKeyGroup(keyGroupInfo);
				} else {
					ds.updateKeyGroup(keyGroupInfo);
				}
			} else {
				if (searchKeyGroupInfo == null) {
					ds.createKeyGroup(keyGroupInfo);
				} 					
								
				// A nested non-user-defined group is linked to its enclosing group by its
				// reference identifier and group type.
				if (parentkeyGroup != null) {
					KMTKeyGroupMember keyGroupMember = new KMTKeyGroupMember();
					keyGroupMember.setGroupId(parentkeyGroup.getUuid());
					keyGroupMember.setMemberType(keyGroupInfo.getKeyGroupType());
					keyGroupMember.setMemberId(keyGroupInfo.getReferenceIdentifier());

					ds.addKeyGroupMember(parentkeyGroup.getUuid(), keyGroupMember);
				}
				
			}

			// A user-defined group has no data of its own here; its content is the nested group
			// jars listed in the manifest.
			if (keyGroupInfo.isUserDefined()) {
				Date startTime = new Date();
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "importing user defined key group");
				
				try {
					List<FileType> keyGroupFiles = getSubKeyGroups(exportInfo);
					
					// Each nested import ends with a cleanup that nulls tempDirFile and
					// exportInfo, so before the next entry the loop restores this jar's path and
					// initializes again.
					for (FileType keyGroupMemberInfo : keyGroupFiles) {
						if (tempDirFile == null) {
							this.importFilePath = importFilePath;
							initialize();
						}
		
						// The nested jar is unpacked into this level's scratch directory and
						// imported from there.
						String subKeyGroupImportFilePath = extractFile(keyGroupMemberInfo);
						
						// The current group becomes the parent, so the nested call skips the root
						// checks and adds a membership link.
						importKeyGroup(subKeyGroupImportFilePath, password, newDeviceGroupName, keyGroupInfo);
					}
				
					// SUCCESS is set only after every nested import returned, overwriting any
					// result a nested device import stored.
					result = ExportService.RESULT.SUCCESS.ordinal();		
				} catch (Throwable th) {
					// A KLMException from a nested import passes up unchanged; other failures
					// become CTGKM2911E naming the exported file path.
					isRunning = false;
					
					result = ExportService.RESULT.FAILURE.ordinal();
					
					if (th instanceof KLMException) {
						throw (KLMException)th;
					}
					
					String messageId = "CTGKM2911E";
					Object[] args = new Object[] { exportInfo.getInfo().getPath(), th.getMessage() };
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, th);
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, args));
					throw new KLMException(messageId, args, th);				
				} finally { 
					// Runs at every nesting level, so the scheduler tasks are recreated and a
					// scratch directory deleted once per group.
					cleanup();
					
					// Only the root call marks the whole import as finished.
					if (isRoot) {
						isRunning = false;
						debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "release exportImportWriteLock lock");
					}
					
					Date endTime = new Date();
					debug.trace("klmapi", CLASS_NAME,
							METHOD_NAME, "Total time: {0} seconds",
							(new Object[] {new Double(
									(double) (endTime.getTime() - startTime
											.getTime()) / 1000) }));
					
					debug.exit("klmapi", CLASS_NAME, METHOD_NAME, result);
				}	
			} else {
				// Device groups are restored through importDeviceBasedKeyGroup; for any other type
				// nothing is imported and result keeps its previous value. deviceType is null for
				// nested calls.
				if (keyGroupInfo.getKeyGroupType() == KMTKeyGroup.GROUP_TYPE_DEVICE) {
					result = importDeviceBasedKeyGroup(importFilePath, password, deviceType);
				} else {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "KMIP Group is NOT handled.");
				}
			}
			
		} catch(Throwable th) {
			// Any failure sets FAILURE; a KLMException is rethrown as it is, and anything else is
			// wrapped as CTGKM2911E with an empty path argument.
			th.printStackTrace();
			isRunning = false;
			result = ExportService.RESULT.FAILURE.ordinal();
			
			if (th instanceof KLMException) {
				throw (KLMException)th;
			}
			
			String messageId = "CTGKM2911E";
			Object[] args = new Object[] { "", th.getMessage() };
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, th);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args, th);
		} finally {
			// Nested calls leave the flag alone so only the outermost call clears it.
			if (isRoot) {
				isRunning = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Imports into the device group named in the jar without creating one.
	 * ignoreDeviceGroupConflict set to true skips the device group checks; key, certificate,
	 * device and key group conflicts still stop the import. Nested jars call back here with their
	 * enclosing group.
	 */
	public int importKeyGroup(String importFilePath, String password, boolean ignoreDeviceGroupConflict, KMTKeyGroup parentkeyGroup) throws KLMException {
		final String METHOD_NAME = "importKeyGroup(importFilePath, password, ignoreDeviceGroupConflict, parentkeyGroup)";

		this.importFilePath = importFilePath;
		
		boolean isRoot = false;
		try {
			if (parentkeyGroup == null) {
				debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire exportImportWriteLock lock");
				initializeDataStore();
				isRoot = true;
			}
			
			initialize();
			
			KMTKeyGroup keyGroupInfo = exportInfo.getKeyGroupInfo();
			
			if (keyGroupInfo == null) {
				String messageId = "CTGKM2910E";
				Object[] args = new Object[] { importFilePath };
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);				
			}
			
			// Only the root call runs the conflict scan. Its initialize and cleanup leave
			// exportInfo null, so initialize must run first and again after the scan before
			// exportInfo is read (the user-defined branch below; a device group re-initializes).
			if (isRoot) {
				ImportConflicts importConflicts = getImportKeyGroupConflicts(importFilePath, password);
				if (importConflicts.hasConflicts()) {
					result = ExportService.RESULT.IMPORTCONFLICTS.ordinal();
					return result;
				}
				
				// A user-defined device type blocks on any device-type conflict. Another type
				// blocks only when it already holds keys or devices and also has a conflict, so an
				// empty existing type lets the import proceed.
				if (!ignoreDeviceGroupConflict) {
					if (importConflicts.isDeviceTypeUserDefined()) {
						if (importConflicts.hasDeviceTypeConflicts()) {
							result = ExportService.RESULT.IMPORTDEVICEGROUPCONFLICTS.ordinal();
							return result;
						}
					} else {
						if (importConflicts.isDeviceTypeHasAnyKeyOrDevices()) {
							if (importConflicts.hasDeviceTypeConflicts()) {
								result = ExportService.RESULT.IMPORTDEVICEGROUPCONFLICTS.ordinal();
								return result;
							}
						}
					}
				}
			}
			
			// Same create-or-update rule as the new-name variant, but the uuid here is the one
			// from the manifest.
			KMTKeyGroup searchKeyGroupInfo = ds.searchKeyGroup(keyGroupInfo.getUuid());					
			if (keyGroupInfo.isUserDefined()) {
				if (searchKeyGroupInfo == null) {
					ds.createKeyGroup(keyGroupInfo);
				} else {
					ds.updateKeyGroup(keyGroupInfo);
				}
			} else {
				if (searchKeyGroupInfo == null) {
					ds.createKeyGroup(keyGroupInfo);
				} 					
								
				if (parentkeyGroup != null) {
					KMTKeyGroupMember keyGroupMember = new KMTKeyGroupMember();
					keyGroupMember.setGroupId(parentkeyGroup.getUuid());
					keyGroupMember.setMemberType(keyGroupInfo.getKeyGroupType());
					keyGroupMember.setMemberId(keyGroupInfo.getReferenceIdentifier());

					ds.addKeyGroupMember(parentkeyGroup.getUuid(), keyGroupMember);
				}
				
			}

			if (keyGroupInfo.isUserDefined()) {
				Date startTime = new Date();
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "importing user defined key group");
				if (tempDirFile == null) {
					initialize();
				}
				
				try {
					List<FileType> keyGroupFiles = getSubKeyGroups(exportInfo);
					
					// As in the other variant, a nested cleanup nulls tempDirFile, which triggers
					// a fresh initialize of this jar before the next entry is extracted.
					for (FileType keyGroupMemberInfo : keyGroupFiles) {
						if (tempDirFile == null) {
							this.importFilePath = importFilePath;
							initialize();
						}
		
						String subKeyGroupImportFilePath = extractFile(keyGroupMemberInfo);
						
						// The flag is passed down, but nested calls never read it because only the
						// root runs the conflict checks.
						importKeyGroup(subKeyGroupImportFilePath, password, ignoreDeviceGroupConflict, keyGroupInfo);
					}
				
					result = ExportService.RESULT.SUCCESS.ordinal();		
				} catch (Throwable th) {
					isRunning = false;
					
					result = ExportService.RESULT.FAILURE.ordinal();
					
					if (th instanceof KLMException) {
						throw (KLMException)th;
					}
					
					String messageId = "CTGKM2911E";
					Object[] args = new Object[] { exportInfo.getInfo().getPath(), th.getMessage() };
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, th);
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, args));
					throw new KLMException(messageId, args, th);				
				} finally { 
					cleanup();
					
					if (isRoot) {
						isRunning = false;
						debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "release exportImportWriteLock lock");
					}
					
					Date endTime = new Date();
					debug.trace("klmapi", CLASS_NAME,
							METHOD_NAME, "Total time: {0} seconds",
							(new Object[] {new Double(
									(double) (endTime.getTime() - startTime
											.getTime()) / 1000) }));
					
					debug.exit("klmapi", CLASS_NAME, METHOD_NAME, result);
				}	
			} else {
				if (keyGroupInfo.getKeyGroupType() == KMTKeyGroup.GROUP_TYPE_DEVICE) {
					// With no device type the group keeps the uuid, name and reference identifier
					// read from the manifest.
					result = importDeviceBasedKeyGroup(importFilePath, password, null);
				} else {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "KMIP Group is NOT handled.");
				}
			}
			
		} catch(Throwable th) {
			th.printStackTrace();
			isRunning = false;
			result = ExportService.RESULT.FAILURE.ordinal();
			
			if (th instanceof KLMException) {
				throw (KLMException)th;
			}
			
			String messageId = "CTGKM2911E";
			Object[] args = new Object[] { "", th.getMessage() };
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, th);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args, th);
		} finally {
			if (isRoot) {
				isRunning = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Collects the descriptor entries whose item type is KEYGROUP, in the order of the
	 * descriptor's file list; an empty list means no nested groups.
	 */
	private List<FileType> getSubKeyGroups(Export mainExportInfo) {
		List<FileType> keyGroupFiles = new ArrayList<FileType>();
		
		List<FileType> files = mainExportInfo.getFiles();
		for (FileType fileType : files) {			
			if (fileType.getType().equals(ITEM_TYPE.KEYGROUP.name())) {
				keyGroupFiles.add(fileType);
			}
		}
		
		return keyGroupFiles;
	}
	
	/**
	 * Returns the first SUMMARY entry, or null when the jar has none.
	 */
	private FileType getSummaryFile(Export mainExportInfo) {
		List<FileType> files = mainExportInfo.getFiles();
		for (FileType fileType : files) {			
			if (fileType.getType().equals(ITEM_TYPE.SUMMARY.name())) {
				return fileType;
			}
		}
		
		return null;
	}
	
	/**
	 * Restores one device group. It refuses to start while an export or another import runs, then
	 * initializes, checks compatibility and the password, writes an audit entry, imports the
	 * database rows and merges keystores. The finally block always resumes the data sources,
	 * cleans up and starts the scheduler.
	 */
	public int importDeviceBasedKeyGroup(String importFilePath, String password, KLMDeviceType deviceType) throws KLMException {
		final String METHOD_NAME = "importDeviceBasedKeyGroup";
		this.startTime = new Date();
		Object[] params = new Object[] { importFilePath };
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, params);
		// A string literal is interned, so every synchronized block on this same literal shares
		// one monitor; the export check and the import claim happen under it as one step.
		synchronized ("EXPORT_IMPORT_LOCK") {
			// CTGKM2913W while an export is running.
			if (ExportHandler.getInstance().isRunning()) {
				String messageId = "CTGKM2913W";
				Object[] args = null;
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, args));								
				throw new KLMException(messageId, args);
			}

			synchronized (this) {
				// CTGKM2912W while this handler is already importing.
				if (isRunning()) {
					String messageId = "CTGKM2912W";
					Object[] args = null;
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, args));								
					throw new KLMException(messageId, args);
				}
				
				this.importFilePath = importFilePath;
				// A null password keeps whatever p2enc an earlier call left.
				if (password != null) {
					this.p2enc = password.toCharArray();
				}
				
				// reset result
				result = -1;
				// From here until the finally block, another call to this method is refused with
				// CTGKM2912W.
				isRunning = true;
			}
		}
		
		debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire exportImportWriteLock lock");
		try {
			// The write lock taken here is released at the end of the finally block.
			KLMLock.exportImportWriteLock.tryLock();

			// progress - initialize 
			progress = ExportService.IMPORT_PROGRESS.INITIALIZE.ordinal();
			// initialize and checkPreconditions must come first: the precondition step loads
			// exportKey and verifies the password, and every later extraction needs both.
			initialize();
			checkPreconditions();
			// The audit entry is written with status -1 before any data changes, so a failed
			// import still leaves a record.
			kmtExportKeyGroup = new KMTExportKeyGroup();
			kmtExportKeyGroup.setExportUUID(exportInfo.getUuid());
			kmtExportKeyGroup.setStartTime(new Timestamp(startTime.getTime()));
			kmtExportKeyGroup.setOperation(ExportService.OPEARTION.IMPORT
					.ordinal());
			kmtExportKeyGroup.setDeviceType(exportInfo.getKeyGroupInfo().getName());
			kmtExportKeyGroup.setStatus(result);
			kmtExportKeyGroup.setFileName(exportInfo.getInfo().getPath());

			ds.createExportKeyGroupOperationEntry(kmtExportKeyGroup);
			
			// initialize reread the manifest, so the uuid, name and reference identifier of a
			// newly created device type must be applied again before the database import uses
			// them.
			if (deviceType != null) {
				// manually update keyGroupInfo uuid, name, and referenceIdentifier as it will be used later on in this function
				KMTKeyGroup keyGroupInfo = exportInfo.getKeyGroupInfo();
				keyGroupInfo.setUuid(deviceType.getInstanceId() + "");
				keyGroupInfo.setName(deviceType.getName());
				keyGroupInfo.setReferenceIdentifier(deviceType.getInstanceId() + "");
				
				// update keyGroupInfo in exportInfo
				exportInfo.setKeyGroupInfo(keyGroupInfo);
			}
			
			// progress - database import 
			this.progress = ExportService.IMPORT_PROGRESS.IMPORT_DATABASE
					.ordinal();

			// step 1 - restore database
			importDatabase(deviceType);

			// progress - config import
			this.progress = ExportService.IMPORT_PROGRESS.IMPORT_CONFIG_FILES
					.ordinal();

			// progress - keystores import import
			this.progress = ExportService.IMPORT_PROGRESS.IMPORT_KEYSTORES.ordinal();
			// step 3 - restore keystores
			restoreKeystores();

			// Reached only after the database and keystore steps returned without throwing.
			result = ExportService.RESULT.SUCCESS.ordinal();			
			
			kmtExportKeyGroup.setEndTime(new Timestamp(new Date().getTime()));
			
			// The summary is unpacked again from the jar; this works only because cleanup has not
			// yet removed the scratch directory.
			JSONObject summaryObj = getSummary();
			kmtExportKeyGroup.setSummary(summaryObj.toString());
			kmtExportKeyGroup.setStatus(result);

			ds.updateExportKeyGroupOperationEntry(kmtExportKeyGroup.getExportUUID(),
					kmtExportKeyGroup);
		} catch(Throwable th) {
			// A KLMException is rethrown without touching the audit entry, so an entry already
			// created keeps status -1; other failures mark the entry FAILURE before CTGKM2911E is
			// raised.
			result = ExportService.RESULT.FAILURE.ordinal();
			
			if (th instanceof KLMException) {
				throw (KLMException) th;
			}			
						
			kmtExportKeyGroup.setEndTime(new Timestamp(new Date().getTime()));
			kmtExportKeyGroup.setStatus(result);

			ds.updateExportKeyGroupOperationEntry(kmtExportKeyGroup.getExportUUID(),
					kmtExportKeyGroup);
			
			String messageId = "CTGKM2911E";
			Object[] args = new Object[] { importFilePath, th.getMessage() };
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, th);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, args));
			// The new exception carries the message id and arguments but not the original cause.
			throw new KLMException(messageId, args);
						
		} finally {
			// Under the instance lock so pollers never see a half-finished teardown.
			synchronized (this) {	        	
				try {
					// progress - clean up
					progress = ExportService.IMPORT_PROGRESS.CLEANUP.ordinal();
					// Resumes both data sources, deletes the scratch state and restarts the
					// scheduler. A failure in these steps is only printed, so it never replaces
					// the import's own result or exception.
					startDB2Resources();					
					
					// step 5 - delete temp directory created for decompressing the compressed jar file
					cleanup();
					
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "restart the scheduler");
					
					startScheduler();
					
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "scheduler starts");

				} catch (Throwable th) {
					th.printStackTrace();
				} finally {
					// mark the import process as completed				
					progress = ExportService.IMPORT_PROGRESS.COMPLETED.ordinal();
					// Reached whatever happened above, leaving progress at COMPLETED and the
					// handler free for the next import.
					isRunning = false;
				}
				
				Date endTime = new Date();
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Total time: {0} seconds",
						(new Object[] { new Double((double) (endTime.getTime() - startTime.getTime()) / 1000) }));
				// The exit trace reports the RESULT ordinal, or -1 if the import failed before any
				// result was set.
				debug.exit("klmapi", CLASS_NAME, METHOD_NAME, result);
			}
			
			debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "release exportImportWriteLock lock");
			// Releases the lock taken at the start of the try block.
			KLMLock.exportImportWriteLock.unlock();
		}

		return result;		
	}

	// always decompress the summary file
	private JSONObject getSummary() throws KLMException, FileNotFoundException, IOException {
		final String METHOD_NAME = "getSummary";

		// Needs the state set by initialize: the SUMMARY entry is unpacked into the scratch
		// directory and parsed as JSON. A jar without one fails with a plain KLMException.
		FileType summaryFile = getSummaryFile(exportInfo);
		if (summaryFile == null) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Summary file is missing");
			throw new KLMException("Summary file is missing");
		}			
		
		String summaryFilePath = extractFile(summaryFile);
		
		FileInputStream fis = new FileInputStream(summaryFilePath);
		JSONObject summaryObj = JSONObject.parse(fis);
		fis.close();
		
		return summaryObj;		
	}

	/**
	 * Finds the entry whose name ends in exportKeyStore.jceks, unpacks it into the scratch
	 * directory, opens it as a JCEKS keystore and reads the key under alias export-key-alias,
	 * using p2enc as both the store and the key password.
	 */
	private Key getExportKey() throws KLMException {
		final String METHOD_NAME = "getExportKey";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "importFile is: " + this.importFile);
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "tempDirFile is: " + this.tempDirFile);
		Key key = null;
		// Without a password the keystore cannot be opened, so CTGKM0944E is raised.
		if (p2enc == null) {
			String messageId = "CTGKM0944E";
			Object[] args = null;
			debug.trace("klmapi", CLASS_NAME, "checkPreconditions", resource.getFormattedString(messageId, args)); // Log warning message 
			throw new KLMException(messageId, args);
		}
		Collection<FileType> items = this.exportInfo.getFiles();
		JarFile jarFile = null;
		try {
			try {
				jarFile = new JarFile(importFile);
			} catch (IOException e) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
				throw new KLMException(e);
			}
			Iterator<FileType> itemIterator = items.iterator();
			FileType file = null;
			// On a match the loop breaks with file set; after a full scan without a match file is
			// null.
			while (itemIterator.hasNext()) {
				file = itemIterator.next();
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "keystore jar entry name is: " + file.getName());
				if (file.getName().endsWith("exportKeyStore.jceks")) {
					// we have found the export keystore
					break;
				} else {
					file = null;// not found yet
				}
			}
			if (file != null) {
				String destFile = resolveDestinationForBackupKeystoreFile(file.getPath());
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "destFile: " + destFile);
				// The current exportKey is passed along; on a first import it is still null.
				JarFileUtils.extract(jarFile, file, destFile, p2enc, tempDirFile, this.exportInfo.getInfo().getAlgorithm(), this.exportKey);
				try {
					// Each failure here, whether loading, a wrong store password or a wrong key
					// password, is reported as CTGKM2917E, an invalid password.
					KeyStore keyStore = KeyStore.getInstance("JCEKS");
					File keyStoreFile = new File(destFile); 
					java.io.FileInputStream fis = new java.io.FileInputStream(keyStoreFile);	
					keyStore.load(fis, p2enc);
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Keystore loaded: " + destFile);
					key = keyStore.getKey("export-key-alias", p2enc);
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Got the key" + (key != null ? " with algorithm " + key.getAlgorithm() : ": null"));
					// Kept in the field so later extractions and the database import can use the
					// key.
					this.exportKey = key;
					fis.close();
				} catch (Exception e) {
					// Notify the user about the possibility of incorrect password
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e); // Log warning message 
					String errorMsgId = "CTGKM2917E";
					String errorMsg = "Invalid Password detected. I/O error while decrypting and/or decompressing jar file entry.\n" +
										"Jar file: {0}\n" +
										"Entry name: {1}\n" +
										"Destination: {2}\n" +
										"Error: {3}";
					String jarName = jarFile.getName();
					String entryName = file.getName();
					Object[] args = {jarName, entryName, destFile, ""};
					debug.trace("klmapi", CLASS_NAME, "checkPreconditions", MessageFormat.format(errorMsg, args), e); // Log warning message
					
					throw new KLMException(errorMsgId, args);
				}
			}
		} finally{
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A jar without an export keystore is not an error here; the message is only traced and
		// the field keeps any key from an earlier import.
		if (exportKey == null) {
			String messageId = "CTGKM2914E";
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, null)); // Log warning message	
		}

		debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		// Returns the local key, which is null when no keystore entry matched, even when the field
		// still holds an older key.
		return key;
	}

	/**
	 * Places the keystore under the scratch directory by its last path component;
	 * "/a/b/exportKeyStore.jceks" becomes "<temp>/exportKeyStore.jceks". File.getName splits only
	 * on the platform separator.
	 */
	private String resolveDestinationForBackupKeystoreFile(String filePath) throws KLMException {

		String destFilePath = null;

		File destFile = new File(filePath);
		destFilePath = tempDirFile + File.separator + destFile.getName();

		return destFilePath;
	}

	/**
	 * Must run after importFilePath is set and before any step that reads importFile, tempDirFile
	 * or exportInfo; the scratch directory name comes from importFile, which is why that field is
	 * filled first.
	 */
	private void initialize() throws KLMException, IOException {
		this.importFile = new File(importFilePath);
		// A new File is never null, so the check fails with CTGKM2915E only for a directory or a
		// missing path.
		if (importFile == null || importFile.isDirectory() || !importFile.exists()) {
			String messageId = "CTGKM2915E";
			Object[] args = new Object[] { this.importFilePath };
			debug.trace("klmapi", CLASS_NAME, "initialize", resource.getFormattedString(messageId, args)); // Log warning message				
			throw new KLMException(messageId, args);
		}

		// create tmp directory for keeping export restore artifacts temporarily
		tempDirFile = createTempDir();

		// read export descriptor
		exportInfo = readExportDescriptor(importFile);

      // Also fetches the data store, so entry points that never called initializeDataStore still
      // get one.
      initializeDataStore();
	}

	/**
	 * Every KEYSTORE entry except the export keystore is unpacked beside the configured
	 * truststore, merged into tklmTruststore.jceks by TrustStoreMigrationHandler, and then the
	 * unpacked copy is deleted.
	 */
	private void restoreKeystores() throws KLMException {
		List<FileType> items = exportInfo.getFiles();
		JarFile jarFile = null;
		FileType keystoreFile;

		try {
			// A failure to open the jar is only printed; jarFile then stays null.
			jarFile = new JarFile(importFile);					
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			for (int i = 0; i < items.size(); i++) {
				keystoreFile = items.get(i);	   
				// Only KEYSTORE entries are processed; config, summary, key group and database
				// entries are skipped.
				if (keystoreFile.getType().equals(ITEM_TYPE.KEYSTORE.name())) {
					// we skip restoring backup keystore
					if (keystoreFile.getName().endsWith("exportKeyStore.jceks")) {
						continue;
					}
					// Unpacked into the keystore directory under the config location as
					// "<name>.source".
					String targetFile = resolveDestinationForKeystoreFile(keystoreFile);
					JarFileUtils.extract(jarFile, keystoreFile, targetFile, p2enc, tempDirFile, exportInfo.getInfo().getAlgorithm(), exportKey);
					// Migrate the export keystore to the target keystore
					String originalFile = BackupRestoreUtils.getConfigLocation() + File.separator + "keystore" + 
					File.separator + "tklmTruststore.jceks";
					TrustStoreMigrationHandler.getInstance().migrateTruststore(originalFile, targetFile);
					// We delete the target keystore once we are done migrating.
					File targetKeystoreFile = new File(targetFile);
					// The merged copy is removed, so only the truststore keeps its content.
					if (targetKeystoreFile.exists()) {
						targetKeystoreFile.delete();
					}
				} 
			}
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}					    		
		}
		return;
	}

	private String resolveDestinationForKeystoreFile(FileType keystoreFile) throws KLMException {

		// For "C:\\x\\store.jceks" getName yields "store.jceks", and the result is
		// "<config>/keystore/store.jceks.source"; the keystore directory is created when missing.
		String destFile = keystoreFile.getPath();
		
		String fileName = getName(destFile); 
		fileName =  fileName + ".source";
		destFile = BackupRestoreUtils.getConfigLocation() + File.separator + 
			"keystore" + File.separator + fileName;

		File testFile = new File(destFile);
		String dirLocation = testFile.getParentFile().getAbsolutePath();		 
		testFile = new File(dirLocation);
		if(!testFile.exists()) {	    	
			testFile.mkdirs();					
		}
		return destFile;
	}

	/**
	 * Builds an Export from the jar manifest. Main attributes give the export id, description,
	 * path, version and OS data, creator, algorithm and the key group; each named section
	 * describes one jar entry. A missing required attribute or entry ends in CTGKM0912E through
	 * throwInvalidJarException, and an I/O failure in CTGKM2916E.
	 */
	public static Export readExportDescriptor(File exportFile) throws KLMException {
		Export exportInfo = new Export();
		exportInfo.setInfo(new InfoType());
		exportInfo.setKLMInfo(new KLMType());
		exportInfo.setSourceOS(new SourceOSType());

		// open the jar file of exported data
		JarFile jarFile = null;
		Manifest manifest = null;

		debug.entry("klmapi", CLASS_NAME, "readExportDescriptor");
		try {
			jarFile = new JarFile(exportFile);

			// get jar manifest object
			manifest = jarFile.getManifest();
			// A jar without a manifest cannot be described, so it is rejected at once.
			if (manifest == null) {
				throwInvalidJarException(exportFile.getAbsolutePath(), "META-INF/MANIFEST.MF", "META-INF/MANIFEST.MF");
			}

			// Every main attribute read below is required except KEYGROUP_BASEFAMILY_ID.
			Attributes attrs = manifest.getMainAttributes();

			// search for export UUID
			String uuid = attrs.getValue(new Attributes.Name("UUID"));
			if (uuid == null) {
				throwInvalidJarException(exportFile.getAbsolutePath(), "META-INF/MANIFEST.MF:UUID", "META-INF/MANIFEST.MF:UUID");
			}
			exportInfo.setUuid(uuid);

			// search for export description
			String description = attrs.getValue(new Attributes.Name("DESCRIPTION"));
			if (description == null) {
				throwInvalidJarException(exportFile.getAbsolutePath(), "META-INF/MANIFEST.MF:DESCRIPTION", "META-INF/MANIFEST.MF:DESCRIPTION");
			}
			exportInfo.getInfo().setDescription(description);

			// search for export file path
			String exportFilePath = attrs.getValue(new Attributes.Name("FILE-PATH"));
			if (exportFilePath == null) {
				throwInvalidJarException(exportFilePath, "META-INF/MANIFEST.MF:FILE-PATH", "META-INF/MANIFEST.MF:FILE-PATH");
			}
			exportInfo.getInfo().setPath(exportFilePath);

			// search for product version
			String productVersion = attrs.getValue(new Attributes.Name("PRODUCT-VERSION"));
			if (productVersion == null) {
				throwInvalidJarException(productVersion, "META-INF/MANIFEST.MF:PRODUCT-VERSION", "META-INF/MANIFEST.MF:PRODUCT-VERSION");
			}
			exportInfo.getKLMInfo().setProductVersion(productVersion);

			// search for source OS description
			String sourceOSDescription = attrs.getValue(new Attributes.Name("SOURCE-OS-DESCRIPTION"));
			if (sourceOSDescription == null) {
				throwInvalidJarException(sourceOSDescription, "META-INF/MANIFEST.MF:SOURCE-OS-DESCRIPTION", "META-INF/MANIFEST.MF:SOURCE-OS-DESCRIPTION");
			}
			exportInfo.getSourceOS().setDescription(sourceOSDescription);

			// search for source OS type
			String sourceOSType = attrs.getValue(new Attributes.Name("SOURCE-OS-TYPE"));
			if (sourceOSType == null) {
				throwInvalidJarException(sourceOSType, "META-INF/MANIFEST.MF:SOURCE-OS-TYPE", "META-INF/MANIFEST.MF:SOURCE-OS-TYPE");
			}
			exportInfo.getSourceOS().setType(sourceOSType);

			// search for export timestamp
			String timestamp = attrs.getValue(new Attributes.Name("EXPORT_TIMESTAMP"));
			if (timestamp == null) {
				throwInvalidJarException(timestamp, "META-INF/MANIFEST.MF:EXPORT_TIMESTAMP", "META-INF/MANIFEST.MF:EXPORT_TIMESTAMP");
			}
			try {
				// EXPORT_TIMESTAMP must be in the XML calendar lexical form; a factory
				// configuration failure is only printed and leaves the time unset.
				exportInfo.getInfo().setTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(timestamp));
			} catch (DatatypeConfigurationException e) {
				e.printStackTrace();
			}

			// search for export version
			String backupVersion = attrs.getValue(new Attributes.Name("EXPORT-VERSION"));
			if (backupVersion == null) {
				throwInvalidJarException(backupVersion, "META-INF/MANIFEST.MF:EXPORT-VERSION", "META-INF/MANIFEST.MF:EXPORT-VERSION");
			}
			// keep export version in export info
			exportInfo.getInfo().setVersion(backupVersion);

			// search for product installation directory
			String productHomeDir = attrs.getValue(new Attributes.Name("PRODUCT-HOME"));
			if (productHomeDir == null) {
				throwInvalidJarException(productHomeDir, "META-INF/MANIFEST.MF:PRODUCT-HOME", "META-INF/MANIFEST.MF:PRODUCT-HOME");
			}
			exportInfo.getKLMInfo().setProductHome(productHomeDir);

			// search for created by application version
			String createdBy = attrs.getValue(new Attributes.Name("CREATED-BY"));
			if (createdBy == null) {
				throwInvalidJarException(createdBy, "META-INF/MANIFEST.MF:CREATED-BY", "META-INF/MANIFEST.MF:CREATED-BY");
			}
			exportInfo.getInfo().setCreatedBy(createdBy);

			// search for encryption information
			String algorithm = attrs.getValue(new Attributes.Name("ALGORITHM"));
			if (algorithm == null) {
				throwInvalidJarException(createdBy, "META-INF/MANIFEST.MF:ALGORITHM", "META-INF/MANIFEST.MF:ALGORITHM");
			}
			exportInfo.getInfo().setAlgorithm(algorithm);

			// reads key group information
			KMTKeyGroup keyGroupInfo = new KMTKeyGroup();
			String keyGroupId = attrs.getValue(new Attributes.Name("KEYGROUP_UUID"));
			if (keyGroupId == null) {
				throwInvalidJarException(keyGroupId, "META-INF/MANIFEST.MF:KEYGROUP_UUID", "META-INF/MANIFEST.MF:KEYGROUP_UUID");
			}
			keyGroupInfo.setUuid(keyGroupId);

			// reads key group name
			String keyGroupName = attrs.getValue(new Attributes.Name("KEYGROUP_NAME"));
			if (keyGroupName == null) {
				throwInvalidJarException(keyGroupName, "META-INF/MANIFEST.MF:KEYGROUP_NAME", "META-INF/MANIFEST.MF:KEYGROUP_NAME");
			}
			keyGroupInfo.setName(keyGroupName);

			// reads key group description
			String keyGroupDesc = attrs.getValue(new Attributes.Name("KEYGROUP_DESCRIPTION"));
			if (keyGroupDesc == null) {
				throwInvalidJarException(keyGroupDesc, "META-INF/MANIFEST.MF:KEYGROUP_DESCRIPTION", "META-INF/MANIFEST.MF:KEYGROUP_DESCRIPTION");
			}
			keyGroupInfo.setDescription(keyGroupDesc);

			// reads key group reference identifier
			String keyRefId = attrs.getValue(new Attributes.Name("KEYGROUP_REF_ID"));
			if (keyRefId == null) {
				throwInvalidJarException(keyRefId, "META-INF/MANIFEST.MF:KEYGROUP_REF_ID", "META-INF/MANIFEST.MF:KEYGROUP_REF_ID");
			}
			keyGroupInfo.setReferenceIdentifier(keyRefId);					

			// reads key group type
			String keyType = attrs.getValue(new Attributes.Name("KEYGROUP_TYPE"));
			if (keyType == null) {
				throwInvalidJarException(keyType, "META-INF/MANIFEST.MF:KEYGROUP_TYPE", "META-INF/MANIFEST.MF:KEYGROUP_TYPE");
			}
			// KEYGROUP_TYPE must parse as a short; a non-numeric value raises
			// NumberFormatException, which this method does not catch.
			keyGroupInfo.setKeyGroupType(Short.parseShort(keyType));		
			
			// reads key group base family id
			String baseFamilyId = attrs.getValue(new Attributes.Name("KEYGROUP_BASEFAMILY_ID"));
			// When the attribute is absent, setBaseFamilyId is not called and the group keeps its
			// initial value.
			if (baseFamilyId != null) {
				keyGroupInfo.setBaseFamilyId(Short.parseShort(baseFamilyId));		
			}
			
			exportInfo.setKeyGroupInfo(keyGroupInfo);

			// get a map of manifest attributes
			Map<String, Attributes> entries = manifest.getEntries();

			// iterate through the map to get jar entry name and attribute
			for (Map.Entry<String, Attributes> entry : entries.entrySet()) {
				// Get JAR entry name
				String jarEntryName = entry.getKey();

				// get JAR entry attribute
				Attributes entryAttributes = entry.getValue();

				// get export type (type of export)
				String backupTypeName = entryAttributes.getValue(new Attributes.Name("EXPORT-TYPE"));
				// Each section needs EXPORT-TYPE, ITEM-TYPE and ORIGINAL-FILE-PATH, and its name
				// must be an entry of the jar.
				if (backupTypeName == null) {
					throwInvalidJarException(exportFile.getAbsolutePath(), "META-INF/MANIFEST.MF:EXPORT-TYPE", "META-INF/MANIFEST.MF:EXPORT-TYPE");
				}

				// get export item
				String itemTypeName = entryAttributes.getValue(new Attributes.Name("ITEM-TYPE"));
				if (itemTypeName == null) {
					throwInvalidJarException(exportFile.getAbsolutePath(), "META-INF/MANIFEST.MF:ITEM-TYPE", "META-INF/MANIFEST.MF:ITEM-TYPE");
				}
				FileType item = null;
				// search for destination path
				String destinationPath = entryAttributes.getValue(new Attributes.Name("ORIGINAL-FILE-PATH"));
				if (destinationPath == null) {
					throwInvalidJarException(exportFile.getAbsolutePath(), "META-INF/MANIFEST.MF:ORIGINAL-FILE-PATH", "META-INF/MANIFEST.MF:ORIGINAL-FILE-PATH");
				}
				JarEntry jarEntry = jarFile.getJarEntry(jarEntryName);
				if (jarEntry == null) {
					throwInvalidJarException(jarFile.getName(), jarEntryName, destinationPath);
				}
				// Database sections are matched by prefix, while importDatabase later takes only
				// entries whose backup type is exactly DATABASE.
				if (backupTypeName.startsWith(ExportType.EXPORT_TYPE.DATABASE.name())) {
					item = new FileType();
					item.setBackupTimestamp(entryAttributes.getValue(new Attributes.Name("TIMESTAMP")));
					item.setRollforwardStopTimestamp(entryAttributes.getValue(new Attributes.Name("ROLLFORWARD_STOPTIME")));
					// META_DATA keeps its type; any other item type of a database section is
					// stored as UNKNOWN.
					if (itemTypeName.equals(ExportType.ITEM_TYPE.META_DATA.name())) {
						item.setType(ExportType.ITEM_TYPE.META_DATA.name());
						exportInfo.getFiles().add(item);						
					} else { // other db2 backup files
						item.setType(ExportType.ITEM_TYPE.UNKNOWN.name());
						exportInfo.getFiles().add(item);
					} 
				} else if (backupTypeName.equals(ExportType.EXPORT_TYPE.FILE.name())) {
					item = new FileType();
					item.setPath(destinationPath);
					// search for file last modification time
					String fileDate = entryAttributes.getValue(new Attributes.Name("FILE-DATE"));
					if (fileDate == null) {
						throwInvalidJarException(exportFile.getAbsolutePath(), "META-INF/MANIFEST.MF:FILE-DATE", "META-INF/MANIFEST.MF:FILE-DATE");
					}
					GregorianCalendar fileCalendar = new GregorianCalendar();
					// FILE-DATE is parsed with DATE_FORMAT and GMT as the formatter's zone; text
					// that does not match raises a KLMException.
					fileCalendar.setTime(getTimestampFromFormattedString(DATE_FORMAT, fileDate, TimeZone.getTimeZone("GMT")));
					try {
						item.setLastModifiedTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(fileCalendar));
					} catch (DatatypeConfigurationException e) {
						e.printStackTrace();
					}
					// search for file size
					String fileSize = entryAttributes.getValue(new Attributes.Name("FILE-SIZE"));
					if (fileSize == null) {
						throwInvalidJarException(exportFile.getAbsolutePath(), "META-INF/MANIFEST.MF:FILE-SIZE", "META-INF/MANIFEST.MF:FILE-SIZE");
					}
					// FILE-SIZE must be a decimal integer; other text raises
					// NumberFormatException.
					item.setSize(new BigInteger(fileSize));
					// CONFIG, KEYGROUP and SUMMARY keep their names; every other item type of a
					// FILE section becomes KEYSTORE, which is what restoreKeystores and
					// getExportKey search.
					if (itemTypeName.equals(ExportType.ITEM_TYPE.CONFIG.name())) {
						item.setType(ExportType.ITEM_TYPE.CONFIG.name());
						exportInfo.getFiles().add(item);
					} else if (itemTypeName.equals(ExportType.ITEM_TYPE.KEYGROUP.name())) {
						item.setType(ExportType.ITEM_TYPE.KEYGROUP.name());
						exportInfo.getFiles().add(item);
					} else if (itemTypeName.equals(ExportType.ITEM_TYPE.SUMMARY.name())) {
						item.setType(ExportType.ITEM_TYPE.SUMMARY.name());
						exportInfo.getFiles().add(item);
					} else {
						item.setType(ExportType.ITEM_TYPE.KEYSTORE.name());
						exportInfo.getFiles().add(item);
					}
				}
				// The backup type keeps the full EXPORT-TYPE text, and the name is the jar entry
				// used for extraction later.
				item.setBackupType(backupTypeName);
				item.setName(jarEntryName);
			}
			debug.exit("klmapi", CLASS_NAME, "readExportDescriptor", exportInfo);			
		} catch (IOException e) {
			try {
				// CTGKM2916E names the jar by its canonical path; if resolving that path itself
				// fails, the error is printed and the partly filled descriptor is returned.
				String messageId = "CTGKM2916E";
				Object[] args = new Object[] { exportFile.getCanonicalPath() };
				debug.trace("klmapi", CLASS_NAME, "readExportDescriptor", e);
				debug.trace("klmapi", CLASS_NAME, "readExportDescriptor", resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);				
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return exportInfo;
	}

	/**
	 * Parses date with the given SimpleDateFormat pattern, applying zone only when it is non-null;
	 * a ParseException becomes a KLMException.
	 */
	public static Date getTimestampFromFormattedString(String format, String date, TimeZone zone) throws KLMException {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		if (zone != null) {
			formatter.setTimeZone(zone);
		}
		try {
			return formatter.parse(date);
		} catch (ParseException e) {
			throw new KLMException(e);
		}
	}

	/**
	 * Drops tklm.backup.dir from the imported configuration before it is stored; being protected,
	 * a subclass can change what is removed.
	 */
	protected void updateConfigProperties(Properties sklmProps) {
		sklmProps.remove("tklm.backup.dir");
	}

	/**
	 * Rewrites a properties file in place after updateConfigProperties has changed it; a path that
	 * is not a regular file is left alone, and any failure becomes a KLMException.
	 */
	private void migrateSKLMConfigData(String sklmFile) throws KLMException {
		FileInputStream sklmFIS = null;
		try {
			File sklmCfgFile = new File(sklmFile);
			if (sklmCfgFile.isFile()) {
				Properties sklmProps = new Properties();
				sklmFIS = new FileInputStream(sklmCfgFile);
				sklmProps.load(sklmFIS);
				updateConfigProperties(sklmProps);
				FileOutputStream sklmOut = 
					new FileOutputStream(sklmCfgFile);
				sklmProps.store(sklmOut, ""); 
				sklmOut.close();
			}
		} catch (Exception e) {
			throw new KLMException(e);
		} finally {
			try {
				if (sklmFIS != null) {
					sklmFIS.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String resolveDestinationForConfigFile(FileType configFile) throws KLMException {
		// extract configuration file

		String origFilePath = configFile.getPath();
		String fileName = getName(origFilePath);
		String tklmConfigDirPath = BackupRestoreUtils.getConfigLocation() + File.separator + "config";
		return tklmConfigDirPath + File.separator + fileName;
	}

	/**
	 * Takes the text after the last separator, looking at backslashes first and then at slashes.
	 * "C:\\a\\b/c.txt" gives "c.txt", "/a/b.txt" gives "b.txt", and "plain" comes back unchanged
	 * because lastIndexOf returns -1 and substring(0) is the whole string.
	 */
	private String getName(String path) {
		String name = null;
		int lastIndex = path.lastIndexOf("\\");
		if (lastIndex != -1) {
			String tempName = path.substring(lastIndex+1);
			lastIndex = tempName.lastIndexOf("/");
			if (lastIndex != -1) {
				name = tempName.substring(lastIndex+1);
			} else {
				name = tempName; 
			}
		} else { // case for linux where path might have '/'
			lastIndex = path.lastIndexOf("/");
			name = path.substring(lastIndex+1);
		}
		return name;
	}

	/**
	 * The scratch directory sits in the resolved backup directory and is named after the jar, so
	 * "kg.exp" gives "kg.exp_restore".
	 */
	private File createTempDir() throws KLMException, IOException {
		String tempPath = BackupRestoreUtils.resolveBackupDirectory(null);	
		String restoreFileName = this.importFile.getName();

		String tempDirName = restoreFileName + "_restore";

		return BackupRestoreUtils.createTempDirectory(tempPath, tempDirName);

	}

	/**
	 * Needs exportKey loaded by checkPreconditions; each entry whose backup type is exactly
	 * DATABASE is unpacked and handed to the data store together with the scratch path, the key
	 * and the optional new device type.
	 */
	private void importDatabase(KLMDeviceType deviceType) throws KLMException {
		List<FileType> files = exportInfo.getFiles();
		
		for (int i = 0; i < files.size(); i++) {
			FileType metadataItem = files.get(i);
			if (metadataItem.getBackupType().equals(ExportType.EXPORT_TYPE.DATABASE.name())) {	// process DB2 Backup files
				String destFileStr = extractDB2BackupFile(metadataItem);
				ds.importDeviceBasedKeyGroup(tempDirFile.getAbsolutePath(), destFileStr, exportKey, deviceType);
			}
		}
	}

	/**
	 * Creates a directory with a random UUID name under java.io.tmpdir, failing when that
	 * directory is missing or its absolute path contains a space. The result of mkdir is not
	 * checked, and read and write rights are granted to every user.
	 */
	public static File createTempDirectory() throws KLMException {
		String tempDir = System.getProperty("java.io.tmpdir");
		File tempDirFile = new File(tempDir);
		if (!tempDirFile.exists()) {
			throw new KLMException("Temp directory mentioned by java.io.tmpdir="+tempDir +" is missing");
		}
		if (tempDirFile.getAbsolutePath().contains(" ")) {
			throw new KLMException("Temp directory contains space java.io.tmpdir="+tempDir + ". Please modify the path for java.io.tmpdir");
		}
		UUID uuid = UUID.randomUUID();
		String dirFullPath = tempDirFile.getAbsolutePath() + File.separator + uuid;
		File dirFile = new File(dirFullPath);
		dirFile.mkdir();
		dirFile.setReadable(true, false);
		dirFile.setWritable(true, false);					
		return dirFile;
	}
	
	/**
	 * Unpacks a database entry into the scratch directory, decrypting with p2enc, the manifest
	 * algorithm and exportKey. The jar is opened per call and closed in the finally block.
	 */
	private String extractDB2BackupFile(FileType dbFileItem) throws KLMException {
		String restoreDB2Location = tempDirFile.getAbsolutePath();

		JarFile jarFile = null;

		try {
			jarFile = new JarFile(importFile);
			String destFile = resolveDestinationInTempDir(restoreDB2Location, dbFileItem.getName());   	
			JarFileUtils.extract(jarFile, dbFileItem, destFile, p2enc, tempDirFile, exportInfo.getInfo().getAlgorithm(), exportKey);
			return destFile;
		} catch (IOException e) {
			e.printStackTrace();
			throw new KLMException(e);
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}            	
	}
	
	/**
	 * Same extraction as extractDB2BackupFile, used for summary and nested key group entries;
	 * returns the unpacked file's path.
	 */
	private String extractFile(FileType kgFileItem) throws KLMException {
		String restoreKGLocation = tempDirFile.getAbsolutePath();

		JarFile jarFile = null;

		try {
			jarFile = new JarFile(importFile);
			String destFile = resolveDestinationInTempDir(restoreKGLocation, kgFileItem.getName());   	
			JarFileUtils.extract(jarFile, kgFileItem, destFile, p2enc, tempDirFile, exportInfo.getInfo().getAlgorithm(), exportKey);
			return destFile;
		} catch (IOException e) {
			e.printStackTrace();
			throw new KLMException(e);
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}            	
	}
	
	/**
	 * Both paths are made canonical, and the destination must lie strictly inside the base.
	 * "a/b.exp" passes, while "../x" or a name that resolves to the base itself fails with
	 * CTGKM0912E.
	 */
	private String resolveDestinationInTempDir(String baseLocation, String entryName) throws KLMException, IOException {
		String destFile = baseLocation + File.separator + entryName;
		String basePath = new File(baseLocation).getCanonicalPath();
		String destPath = new File(destFile).getCanonicalPath();
		if (!destPath.startsWith(basePath + File.separator)) {
			throwInvalidJarException(importFile.getAbsolutePath(), entryName, destPath);
		}
		return destFile;
	}
	
	/**
	 * Scheduler tasks are recreated first, and a failure there is only traced so the scratch
	 * directory is still deleted. The finally block always nulls the import fields and sets
	 * progress to IDLE.
	 */
	private void cleanup() {
		try {
			try {
				recreateSchedulerTasks();
			} catch (KLMException e) {
				// Keep going
				debug.trace("klmapi", CLASS_NAME, "cleanup", "Error recreating scheduled tasks", e);
			}
			
			if (tempDirFile != null && tempDirFile.exists()) {
				FileUtil.deleteDirectory(tempDirFile);
			}			
		} finally {
			tempDirFile = null;
			importFile = null;
			exportInfo = null;
			progress = ExportService.IMPORT_PROGRESS.IDLE.ordinal();
		}
	}
	
	/**
	 * The same teardown as cleanup without touching scheduler tasks, used after conflict scans,
	 * reports and summaries, which change no data.
	 */
	private void cleanupWithoutScheduledTasks() {
		try {		
			if (tempDirFile != null && tempDirFile.exists()) {
				FileUtil.deleteDirectory(tempDirFile);
			}			
		} finally {
			tempDirFile = null;
			importFile = null;
			exportInfo = null;
			progress = ExportService.IMPORT_PROGRESS.IDLE.ordinal();
		}
	}
	
	/**
	 * Cancels and resubmits each scheduled task. The three rollover task types are gathered first,
	 * and for each type only future tasks plus one past-due task are kept.
	 */
	private void recreateSchedulerTasks() throws KLMException {
		
		SchedulerService service = SchedulerService.getInstance();

		Collection<KLMSchedulerTaskStatus> tasks = service.listTasks("%");
		if (tasks == null || tasks.size() == 0) {
			return;
		}

		// A TreeSet drops elements its comparator ranks equal, so two rollover tasks of one type
		// that compare equal keep only the first, and the other is neither cancelled nor
		// resubmitted.
		Set<KLMSchedulerTask> sortedLTORollloverTaskSet = new TreeSet<KLMSchedulerTask>(new TaskDueDateComparator());
		Set<KLMSchedulerTask> sortedJAGSystemDefaultRollloverTaskSet = new TreeSet<KLMSchedulerTask>(new TaskDueDateComparator());
		Set<KLMSchedulerTask> sortedJAGSystemPartnerRollloverTaskSet = new TreeSet<KLMSchedulerTask>(new TaskDueDateComparator());

		// Move all rollover tasks to respective set. 
		// Note: These need special handling.
		for(KLMSchedulerTaskStatus taskStatus : tasks) {
			String taskId = taskStatus.getTaskId();

			// Full task details are needed because the status list does not give the task type.
			KLMSchedulerTask task = service.getTaskInfo(taskId);
			String taskType = task.getTaskType();

			if(taskType.equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")) {
					sortedLTORollloverTaskSet.add(task);
				}
				else if(taskType.equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER")) {
					sortedJAGSystemDefaultRollloverTaskSet.add(task);
				}
				else if(taskType.equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER")) {
					sortedJAGSystemPartnerRollloverTaskSet.add(task);
				}
			else {
					// Cancel and recreate/resubmit this task
				try {
					// Each non-rollover task is cancelled and then resubmitted; a failure is
					// traced and the loop moves on.
					service.cancelTask(taskId, true);
					service.submitTask(task);
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerTasks", e);
				}
			}
		}

		// One reference time for all three sets, so every set is judged against the same moment.
		long now = new Date().getTime();
			// Keep only the latest rollover task
		recreateSchedulerRolloverTasks(sortedLTORollloverTaskSet, now);
		recreateSchedulerRolloverTasks(sortedJAGSystemDefaultRollloverTaskSet, now);
		recreateSchedulerRolloverTasks(sortedJAGSystemPartnerRollloverTaskSet, now);
	}
	
	/**
	 * Walks the set in comparator order. Future tasks are resubmitted, the first past-due task
	 * that resubmits without error is kept, and later past-due tasks are cancelled. With the order
	 * A past, B past, C future, A is resubmitted, B cancelled and C resubmitted.
	 */
	private void recreateSchedulerRolloverTasks(Set<KLMSchedulerTask> sortedRollloverTaskSet, long now) throws KLMException {
		if(sortedRollloverTaskSet == null || sortedRollloverTaskSet.size() == 0) {
			return;
		}
		
		boolean latestRolloverDone = false;

		SchedulerService service = SchedulerService.getInstance();
		
		for (KLMSchedulerTask task : sortedRollloverTaskSet) {
			String taskId = task.getTaskId();
			
		    Date d = task.getStartTime(); // Start time for a one-time task is stored in start time
			// A one-time task keeps its run time in its start time, so that value decides past or
			// future.
			if (d.getTime() > now) {	// This rollover is in the future
				try {
					service.cancelTask(taskId, true);
					service.submitTask(task);
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
				}
			} else if(!latestRolloverDone) {	// First time rollover in past
				// When this resubmission throws, the flag stays false and the next past-due task
				// gets the same chance.
				try {
					// Resubmit this task as the latest rollover
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", "Setting latest rollover to:\n" + task);
					service.cancelTask(taskId, true);
					service.submitTask(task);

					latestRolloverDone = true;
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
				} 	
			  
			} else {
				// Past-due tasks after the kept one are cancelled and not resubmitted.
				try {
					service.cancelTask(taskId, true);
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", "Canceling invalid rollover:\n" + task);
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
				}
			}
		}
	}
	   
	/**
	 * Running as the server subject, stops the scheduler and pauses both data sources; a checked
	 * failure inside the action reaches the caller as a KLMException.
	 */
	private void stopDB2ResourcesAndScheduler() throws KLMException {
		try {
			Subject subject;
				try {
						subject = ContextManagerFactory.getInstance().getServerSubject();
				} catch (WSSecurityException e) {
					debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler", e.getMessage());
						throw new KLMException(e);
				}
						 
			// runAsSpecified wraps checked exceptions from run in a PrivilegedActionException,
			// which the catch below unwraps.
			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction(){
				@Override
				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					// stop scheduler
					client.stopScheduler(TKLM_SCHEDULER_JNDI_NAME);
					// pause database 
					client.pauseDataSource(TKLM_DATASOURCE_NAME);
					// pause scheduler database
					client.pauseDataSource(TKLM_SCHEDULER_XA_DATASOURCE_NAME);
					 
					return null;
				}				 
			});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof KLMException) {
				throw (KLMException)e;
			} else {
				debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler",e.getMessage());
				throw new KLMException(e);
			}
		}	    
	}
	
	/**
	 * Running as the server subject, resumes both data sources; it does not start the scheduler.
	 */
	private void startDB2Resources() throws KLMException {
		try {
			Subject subject;
			try {
				subject = ContextManagerFactory.getInstance().getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "startDB2Resources, without starting scheduler", e.getMessage());
				throw new KLMException(e);
			}
			
			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction(){
				@Override
				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					// resume database 
					client.resumeDataSource(TKLM_DATASOURCE_NAME);
					// resume scheduler database
					client.resumeDataSource(TKLM_SCHEDULER_XA_DATASOURCE_NAME);
					
					return null;
				}				 
			});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof KLMException) {
				throw (KLMException)e;
			} else {
				debug.trace("klmapi", CLASS_NAME, "startDB2Resources",e.getMessage());
				throw new KLMException(e);
			}
		}	    
	}
	
	/**
	 * Running as the server subject, starts the scheduler under its JNDI name.
	 */
	private void startScheduler() throws KLMException {
		try {
			Subject subject;
			try {
				subject = ContextManagerFactory.getInstance().getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "startScheduler", e.getMessage());
				throw new KLMException(e);
			}
			
			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction(){
				@Override
				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					// start scheduler 
					client.startScheduler(TKLM_SCHEDULER_JNDI_NAME);
									
					return null;
				}				 
			});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof KLMException) {
				throw (KLMException)e;
			} else {
				debug.trace("klmapi", CLASS_NAME, "startScheduler",e.getMessage());
				throw new KLMException(e);
			}
		}	    
	}
	
	/**
	 * Three checks in order: compatibility of the export with this system, the export key together
	 * with AES-256 support, and the password, tested by decrypting the main configuration file and
	 * looking for known properties.
	 */
	private void checkPreconditions() throws KLMException {
		// 1. make sure export is compatible 
		boolean isExportCompatible = RestoreCompatibilityResolver.isCompatible(exportInfo);
		if (!isExportCompatible) { // checking the compatibility level
			String messageId = "CTGKM2911E";
			String exportVersionLevel = exportInfo.getKLMInfo().getProductVersion();
			// Only the first space-separated token of the product version is shown, so "A B" gives
			// "A"; a version with no token shows "?".
			StringTokenizer tokenizer = new StringTokenizer(exportVersionLevel, " ");
			String exportVersion = "?";
			
			if (tokenizer.hasMoreTokens()) {
				exportVersion = tokenizer.nextToken();
			}
			
			// The import side's version in this message is a fixed string, not read at runtime.
			String reasonMessage = "Export system version " + exportVersion + " is not compatible with import system version " + "2.7.0.3";
			Object[] args = new Object[] { importFilePath, reasonMessage }; 
			debug.trace("klmapi", CLASS_NAME, "checkPreconditions", resource.getFormattedString(messageId, args)); // Log warning message
			throw new KLMException(messageId, args);
		} 
		
		// make sure that the key is available
		getExportKey();
		// make sure that the key that are encrypted with 256 key can be imported 
		// on a sklm system that supports 256 bit encryption
		if (exportKey != null && !EncryptionManager.isAES256BitSupported()) {
			// CTGKM0942E when a key was loaded but the runtime lacks AES-256 support.
			String messageId = "CTGKM0942E";
			Object[] args = null;
			debug.trace("klmapi", CLASS_NAME, "checkPreconditions", resource.getFormattedString(messageId, args)); // Log warning message 
			throw new KLMException(messageId, args);
		}
		
		// check that the import password is correct
		List<FileType> items = exportInfo.getFiles();
		// A failure to open the jar is only printed, leaving jarFile null.
		JarFile jarFile = null;
		try {
			try {
				jarFile = new JarFile(importFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			FileType item = null;			
			for (Iterator<FileType> iterator = items.iterator(); iterator.hasNext();) {
				item = iterator.next();			
				if (item.getType().equals(ITEM_TYPE.CONFIG.name())) {
					String jarEntryName = item.getName();
					// The name test ignores case and matches a tklmgrconfig.properties entry but
					// not replicationtklmgrconfig.properties.
					if ((jarEntryName.toLowerCase().indexOf("tklmgrconfig.properties") != -1) && (jarEntryName.toLowerCase().indexOf("replicationtklmgrconfig.properties") == -1) ) {
						String origFilePath = item.getPath();
						File source = new File(origFilePath);
						File destinationPathFile = new File(tempDirFile.getAbsolutePath(), source.getName());
						String destinationPath = destinationPathFile.getAbsolutePath();
						// The file is unpacked into the scratch directory under its original file
						// name.
						JarFileUtils.extract(jarFile, item, destinationPath, p2enc, tempDirFile, exportInfo.getInfo().getAlgorithm(), exportKey);
						// We add a check to see if we are able to load the config
						// file.
						Properties props = new Properties();
						try {
							FileInputStream destFileStream = new FileInputStream(destinationPathFile);
							props.load(destFileStream);
							destFileStream.close();
							// We load the export password file and check for a debug
							// property
							// If we get this property then we are able to read the
							// export password file and its a valid one
							String testValue = props.getProperty("debug");
							// A correct password yields a readable properties file containing
							// "debug" or "Audit.event.types"; when neither is present, the
							// password is taken as wrong.
							if (testValue == null) {
								testValue = props.getProperty("Audit.event.types");
								if (testValue == null) {
									// Notify the user about the possibility of incorrect password
									String errorMsgId = "CTGKM0913E";
									Object[] args = {jarFile.getName(), jarEntryName, destinationPath, ""};
									debug.trace("klmapi", CLASS_NAME, "checkPreconditions", "Incorrect decryption password detected."); // Log warning message
									
									// Thrown inside the try, so the catch below receives it and
									// raises a new CTGKM0913E with the same arguments.
									throw new KLMException(errorMsgId, args);
								}
							}
							// Only the first matching config entry is checked; when no entry
							// matches, the method ends without a password check.
							return;
						} catch (Exception e) {
							e.printStackTrace();
							// Notify the user about the possibility of incorrect password
							String errorMsgId = "CTGKM0913E";
							String errorMsg = "I/O error while decrypting and/or decompressing jar file entry.\n" +
												"Jar file: {0}\n" +
												"Entry name: {1}\n" +
												"Destination: {2}\n" +
												"Error: {3}";
							Object[] args = {jarFile.getName(), jarEntryName, destinationPath, ""};
							debug.trace("klmapi", CLASS_NAME, "checkPreconditions", MessageFormat.format(errorMsg, args), e); // Log warning message
							
							throw new KLMException(errorMsgId, args);
						}
					}											
				}
			}
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always throws CTGKM0912E with the three values as arguments, and traces under the
	 * readExportDescriptor name whoever calls it.
	 */
	private static void throwInvalidJarException(String jarName, String jarEntryName, String destinationPath) throws KLMException {
		String errorMsg = "I/O error while accessing jar file entry.\n" +
		"Jar file: {0}\n" +
		"Entry name: {1}\n" +
		"Destination: {2}";
		String errorMsgId = "CTGKM0912E";
		Object[] args = {jarName, jarEntryName, destinationPath};	
		debug.trace("klmapi", CLASS_NAME,
				"readExportDescriptor", MessageFormat.format(errorMsg, args));
		throw new KLMException(errorMsgId, args);
	}
	
	/**
	 * Reads the jar, checks compatibility and the password, and asks the data store which items
	 * already exist. The finally block leaves importFile, tempDirFile and exportInfo null, so a
	 * caller must run initialize again before reading them, while p2enc stays set.
	 */
	public ImportConflicts getImportKeyGroupConflicts(String importFilePath, String password) throws KLMException {
		final String METHOD_NAME = "getImportKeyGroupConflicts(String importFilePath, String password)";
		
		this.importFilePath = importFilePath;
		try {
			initialize();
			
			KMTKeyGroup keyGroupInfo = exportInfo.getKeyGroupInfo();
			if (keyGroupInfo == null) {
				String messageId = "CTGKM2910E";
				Object[] args = new Object[] { importFilePath };
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);				
			}
			
			if (password != null) {
				this.p2enc = password.toCharArray();
			}
			
			checkPreconditions();
			
			return getImportKeyGroupConflicts();
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e.getMessage(), e);
			throw new KLMException(e);
		} finally {
			// Scheduler tasks are left alone because the scan writes no data.
			cleanupWithoutScheduledTasks();
		}		
	}
	
	/**
	 * Turns the jar summary into a SummaryManifest and returns the data store's conflict result;
	 * every exception, a KLMException included, is wrapped in a new KLMException.
	 */
	private ImportConflicts getImportKeyGroupConflicts() throws KLMException {
		final String METHOD_NAME = "getImportKeyGroupConflicts()";
		
		try {
			JSONObject summaryObj = getSummary();
			SummaryManifest summaryManifest = new SummaryManifest();
			
			summaryManifest = readImportKeyGroupManifest(summaryObj, summaryManifest);
			
			return ds.getImportConflicts(summaryManifest);
		} catch (Exception e) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e.getMessage(), e);
			throw new KLMException(e);
		}
	}
	
	/**
	 * Fills one manifest from a summary object and then from each nested object under "childrens",
	 * passing the same manifest down. Devices, keys, certificates and key groups from every level
	 * are added together, while name and id end up as those of the last nested object read.
	 */
	private SummaryManifest readImportKeyGroupManifest(JSONObject summaryObj, SummaryManifest summaryManifest) {
		summaryManifest.setKeyGroupName((String)summaryObj.get("KEYGROUP_NAME"));
		summaryManifest.setKeyGroupId((String)summaryObj.get("KEYGROUP_REF_ID"));
		
		String devicesList = (String)summaryObj.get("KEYGROUP_DEVICES_LIST");
		if (devicesList != null) {			
			List<String> splittedList = getSplittedList(devicesList, "uuid", "clientName");
			// The split list alternates uuid and second field, so entries are taken two at a time.
			for (int i = 0; i < splittedList.size(); i = i + 2) {
				summaryManifest.addDevice(new KeyGroupDBManifestInfo.DeviceManifest(splittedList.get(i), splittedList.get(i+1)));
			}
		}
		
		String keysList = (String)summaryObj.get("KEYGROUP_KEYS_LIST");
		if (keysList != null) {			
			List<String> splittedList = getSplittedList(keysList, "uuid", "alias");
			for (int i = 0; i < splittedList.size(); i = i + 2) {
				summaryManifest.addKey(new KeyGroupDBManifestInfo.KeyManifest(splittedList.get(i), splittedList.get(i+1)));
			}
		}
		
		String certsList = (String)summaryObj.get("KEYGROUP_CERT_LIST");
		if (certsList != null) {			
			List<String> splittedList = getSplittedList(certsList, "uuid", "alias");
			for (int i = 0; i < splittedList.size(); i = i + 2) {
				summaryManifest.addCertificate(new KeyGroupDBManifestInfo.CertificateManifest(splittedList.get(i), splittedList.get(i+1)));
			}
		}
		
		String ltoKeyGroupList = (String)summaryObj.get("KEYGROUP_LTOKEYGROUP_LIST");
		if (ltoKeyGroupList != null) {			
			List<String> splittedList = getSplittedList(ltoKeyGroupList, "uuid", "name");
			for (int i = 0; i < splittedList.size(); i = i + 2) {
				summaryManifest.addKeyGroup(new KeyGroupDBManifestInfo.KeyGroupManifest(splittedList.get(i), splittedList.get(i+1)));
			}
		}
		
		// Children are walked depth first; elements that are not JSON objects are skipped.
		JSONArray jsonArray = (JSONArray)summaryObj.get("childrens");
		if (jsonArray != null) {
			for (Object object : jsonArray) {
				if (object instanceof JSONObject) {
					summaryManifest = readImportKeyGroupManifest((JSONObject)object, summaryManifest);
				}
			}
		}
		
		return summaryManifest;
	}
	
	/**
	 * list contains "[uuid=<uuid>, clientName=<clientName>]"*
	 * in this case, it returns <uuid> and <clientName> in that order
	 * 
	 * list contains "[uuid=<uuid>, alias=<alias>]"*
	 * in this case, it returns <uuid> and <alias> in that order  
	 */
	private static List<String> getSplittedList(String list, String key1, String key2) {
		List<String> splitList = new ArrayList<String>();  
		                                              
		// Drops the first and last characters, the surrounding brackets. Values are located by key
		// lengths, not by reading the key names, and a value containing ", " would be split.
		list = list.substring(1, list.length() - 1);
		// Even passes read key1 values and odd passes key2 values. For "[uuid=a1, alias=k1,
		// uuid=a2, alias=k2]" the result is a1, k1, a2, k2; "[]" gives an empty list because no
		// comma is found.
		for (int i = 0; true; i++) {
			if (i % 2 == 0) { // using key1
				int index = list.indexOf(COMMA_SEPARATOR); 
				if (index == -1) {
					break;
				}
				// Skips the key and the equals sign: with key1 "uuid" the value starts at index 5,
				// so "uuid=a1, ..." yields "a1".
				String value = list.substring(key1.length() + 1, index);
				splitList.add(value);
				
				// Skips the comma and the following space.
				list = list.substring(index + 2);
			} else { // using key2
				int index = list.indexOf(COMMA_SEPARATOR); 
				if (index == -1) {
					index = list.length();
				}
				
				String value = list.substring(key2.length() + 1, index);
				splitList.add(value);
				
				// After the last value nothing follows, so index+2 passes the end and the loop
				// stops.
				if (index + 2 > list.length()) {
					break;
				}
				list = list.substring(index + 2);
			}
		}
		
		return splitList;
	}
	
	/**
	 * Writes the conflicts of an export jar to a CSV file beside it and returns 0; every failure
	 * is rethrown as a KLMException.
	 */
	public int exportImportConflictReport(String path, String password) throws KLMException {
		String METHOD_NAME = "exportImportConflictReport(path, password)";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		importFilePath = path;
		// The report name is the path without its ".exp" ending. For "/x/kg.exp" that gives
		// "/x/kg_conflict_report.csv".
		String importConflictCSVFilePath = path.replaceAll("\\.exp$", "");
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "CSV File is named as " + importConflictCSVFilePath);
		// A path not ending in ".exp" keeps its full name, so "/x/kg.zip" gives
		// "/x/kg.zip_conflict_report.csv".
		File csvFile = new File(importConflictCSVFilePath + "_conflict_report" + IMPORT_CONFLICT_CSV_FILE_EXTENSION);
		
		int returnValue = 0;
		try {
			// Checks that the jar exists before any report file is created; a missing jar fails
			// with CTGKM2915E.
			initialize();
			// createNewFile leaves an existing file in place; its content is replaced when the
			// report is written.
			csvFile.createNewFile();
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Empty CSV File " + csvFile.getName() + " created inside " + METHOD_NAME);
			
			if (password != null) {
				p2enc = password.toCharArray();
			}
			// Runs its own initialize and cleanup, so the fields set by the initialize above are
			// already cleared when it returns.
			ImportConflicts importConflicts = getImportKeyGroupConflicts(path, password);
			csvFile = createImportConflictCSVFile(importConflicts, csvFile);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "CSV File " + csvFile.getName() + " updated with import conflicts !");
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e.getMessage(), e);
			throw new KLMException(e);
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e.getMessage(), e);
			// The caught KLMException is wrapped in another one instead of being passed up as it
			// is.
			throw new KLMException(e);
		} finally {
			cleanupWithoutScheduledTasks();
		}
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME + "returnValue = " + returnValue);
		return returnValue;
	}
	
	/**
	 * Opens the file for overwriting and writes one block per conflict kind, each with a title
	 * row, a header row, one row per item and a blank line. With no conflicts the file is left
	 * empty.
	 */
	private File createImportConflictCSVFile(ImportConflicts importConflicts, File csvFile) throws KLMException {
		String METHOD_NAME = "createImportConflictCSVFile(importConflicts, csvFile)";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		FileWriter fileWriter = null;
		
		List<KLMKey> klmKeyList = importConflicts.getKeyConflicts().getKlmKeyList();
		List<KLMCertificate> klmCertList = importConflicts.getCertificateConflicts().getCertificateList();
		List<KLMDevice> klmDeviceList = importConflicts.getDeviceConflicts().getDeviceList();
		List<KLMGroup> klmGroupList = importConflicts.getKeyGroupConflicts().getKeyGroupList();
		
		try {
			fileWriter = new FileWriter(csvFile);
			
			// Only conflict kinds that report conflicts get a block, so the order is always keys,
			// certificates, devices, then key groups.
			if (importConflicts.hasConflicts()) {
				if (importConflicts.getKeyConflicts().hasConflicts()) {
					klmKeyList = importConflicts.getKeyConflicts().getKlmKeyList();
					if (klmKeyList != null) {
						// For one key the block reads "Key Conflicts", "UUID,Alias",
						// "<uuid>,<alias>" and an empty line.
						fileWriter.append("Key Conflicts" + NEW_LINE_SEPARATOR);
						fileWriter.append("UUID" + COMMA_SEPARATOR + "Alias" + NEW_LINE_SEPARATOR);
						
						for (KLMKey key : klmKeyList) {
							fileWriter.append(key.getUUID() + COMMA_SEPARATOR + key.getAlias()
									+ NEW_LINE_SEPARATOR);
						}
						fileWriter.append(NEW_LINE_SEPARATOR);
					}
				}
				
				if (importConflicts.getCertificateConflicts().hasConflicts()) {
					klmCertList = importConflicts.getCertificateConflicts().getCertificateList();
					if (klmCertList != null) {
						fileWriter.append("Certificate Conflicts" + NEW_LINE_SEPARATOR);
						fileWriter.append("UUID" + COMMA_SEPARATOR + "Alias" + NEW_LINE_SEPARATOR);
						
						for (KLMCertificate cert : klmCertList) {
							fileWriter.append(cert.getUUID() + COMMA_SEPARATOR + cert.getAlias()
									+ NEW_LINE_SEPARATOR);
						}
						fileWriter.append(NEW_LINE_SEPARATOR);
					}
				}
				
				if (importConflicts.getDeviceConflicts().hasConflicts()) {
					klmDeviceList = importConflicts.getDeviceConflicts().getDeviceList();
					if (klmDeviceList != null) {
						fileWriter.append("Device Conflicts" + NEW_LINE_SEPARATOR);
						fileWriter.append("Alias" + COMMA_SEPARATOR + "Serial Number" + NEW_LINE_SEPARATOR);
						
						for (KLMDevice device : klmDeviceList) {
							fileWriter.append(device.getSymAlias() + COMMA_SEPARATOR + device.getSerialNumber()
									+ NEW_LINE_SEPARATOR);
						}
						fileWriter.append(NEW_LINE_SEPARATOR);
					}
				}
				
				if (importConflicts.getKeyGroupConflicts().hasConflicts()) {
					klmGroupList = importConflicts.getKeyGroupConflicts().getKeyGroupList();
					if (klmGroupList != null) {
						fileWriter.append("Key Group Conflicts" + NEW_LINE_SEPARATOR);
						fileWriter.append("UUID" + COMMA_SEPARATOR + "Group Name" + NEW_LINE_SEPARATOR);
						
						for (KLMGroup keyGroup : klmGroupList) {
							fileWriter.append(keyGroup.getUuid() + COMMA_SEPARATOR + keyGroup.getGroupName()
									+ NEW_LINE_SEPARATOR);
						}
						fileWriter.append(NEW_LINE_SEPARATOR);
					}
				}
				
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "CSV File " + csvFile.getName() + " updated inside " + METHOD_NAME);
			}
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e.getMessage(), e);
			throw new KLMException(e);
		} finally {
			try {
				// Flushing and closing in the finally block writes the buffered rows even when
				// writing failed partway.
				fileWriter.flush();								
				fileWriter.close();
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "fileWriter object successfully flushed and closed !");
			} catch (IOException e) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e.getMessage(), e);
				throw new KLMException(e);
			}
		}
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		return csvFile;
	}
	
	/**
	 * Returns the parsed summary of an export jar after the compatibility and password checks,
	 * always ending with a teardown that leaves scheduler tasks untouched.
	 */
	public JSONObject getSummaryOfAnExportFile(String exportFilePath, String password) throws KLMException, IOException {
		try {
			importFilePath = exportFilePath;
			// password must not be null here; the other entry points skip a null password and keep
			// the previous one.
			p2enc = password.toCharArray();
			
			initialize();			
			checkPreconditions();
			
			return getSummary();
		} finally {
			cleanupWithoutScheduledTasks();
		}
	}
}
