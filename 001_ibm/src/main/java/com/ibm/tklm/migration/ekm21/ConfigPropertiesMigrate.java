/*
 * Migrates settings from a source property set into this server's configuration file and database,
 * and builds one symmetric key group from a key-set property. The constructor stores the
 * properties and connection and calls init, which loads the server configuration. migrate() then
 * runs three steps in a fixed order: it creates the key group, copies selected properties
 * (clamping two cache timeouts) into the configuration file, and writes extended properties for
 * device types 1 to 3. The symKeySet field carries the group name from the first step to the
 * third, so migrateSymmetricKeySetProeprty must finish before migrateDeviceTypeAttributes runs.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.EntityExistsInOtherGroupsException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.keyserver.ekm.datacollection.EKMKeyStoreInfoProvider;
import com.ibm.tklm.server.db.dao.DeviceTypeCache;
import com.ibm.tklm.server.db.dao.DeviceTypeEntity;
import com.ibm.tklm.server.db.dao.GroupEntity;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;

import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

public class ConfigPropertiesMigrate extends MigrateComp { 

	/**
	 * Source settings; when null or empty, migrate returns at once and writes nothing.
	 */
	private Properties ekmProperties;
	private Connection connection;
	private KMSDebug debug = KMSDebug.getInstance();

	// masked string table, unmasked once when the class is loaded
	private static final String[] STRINGS = new String[] {
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
		unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars(""))};

	private final static String CLASS = ConfigPropertiesMigrate.class.getName();
	
	/**
	 * Must stay below STRINGS: static initializers run in textual order, and this reads
	 * STRINGS[51], the last of the table's 52 entries.
	 */
	private static PropertyResource propertyResource = new PropertyResource(STRINGS[51]);
	/**
	 * Sixteen property names copied into the configuration file; the two shared with STRINGS[6]
	 * and STRINGS[5] are treated as cache timeouts and clamped rather than copied verbatim.
	 */
	private static String[] keysToMigrate = new String[] {
		unmask(toChars("")),
		unmask(toChars("")),
		unmask(toChars("")),
		unmask(toChars("")),
		unmask(toChars("")),
		unmask(toChars("")),
		unmask(toChars("")),
		unmask(toChars("")),
		unmask(toChars("")),
		STRINGS[6],
		STRINGS[5],
		unmask(toChars("")),
		unmask(toChars("")),
		unmask(toChars("")),
		unmask(toChars("")),
		unmask(toChars(""))};
	
	/**
	 * Index 0 is the same name as STRINGS[2], which the code reads as the server type; indexes 1
	 * and 2 are the pair that getJAGStatus checks and that device type 1 receives.
	 */
	private static String[] keysToMigrateToDb = new String[] { 
		STRINGS[2], 
		STRINGS[39], 
		STRINGS[38] };
	/**
	 * Extended-property name written for device types 1 and 2 in migrateDeviceTypeAttributes.
	 */
	String ACCEPT_UNKNOWN_DRIVES_IN_DB = STRINGS[3];
	
	/**
	 * Group name returned by the key-set step, or null when no group was kept; only device type 2
	 * reads it.
	 */
	String symKeySet = null;
	
	//constructors
	public ConfigPropertiesMigrate (Connection conn, Properties props) throws Exception {
		this.ekmProperties = props;
		this.connection = conn;
		// Any failure while loading the configuration surfaces here, so the object is never built
		// half-initialized.
		init();
	}

	/**
	 * Initializes the Config instance from the file returned by TKLMUtil.getConfigFile; any
	 * exception is printed and rethrown wrapped in a KLMException.
	 */
	public void init() throws KLMException {
		final String METHOD = STRINGS[10];
		debug.entry(STRINGS[8], CLASS, METHOD);
	     try {
	          //Load configuration file.
	          Config config = Config.getInstance(STRINGS[9]);
				config.init(TKLMUtil.getConfigFile());
	     } catch (Exception ex) {
	          ex.printStackTrace();
	          throw new KLMException(ex);
	     }
		debug.exit(STRINGS[8], CLASS, METHOD);
	}
	
	public void migrate() throws KLMException {
		final String METHOD = STRINGS[8];
		debug.entry(METHOD, CLASS, METHOD);
		try {
			if (this.ekmProperties == null || this.ekmProperties.size() <= 0) {
				return;
			}
			
			Properties newch = new Properties();
			// A missing key-set property passes null, which makes the group step return null
			// without touching the database.
			String defaultKey = ekmProperties.getProperty(STRINGS[1]);		
			this.symKeySet = migrateSymmetricKeySetProeprty(defaultKey);
			if (this.symKeySet != null) {
				debug.trace(METHOD, CLASS, METHOD,	STRINGS[7] + this.symKeySet);
			}

			for (int i = 0; i < keysToMigrate.length; i++) {
				if (ekmProperties.getProperty(keysToMigrate[i]) != null) {
					if ( keysToMigrate[i].equals(STRINGS[6]) ||
						 keysToMigrate[i].equals(STRINGS[5])) {
						// Timeouts are kept only in the range 1..120, and 120 is the fallback; for
						// example "45" stays 45, while "300", "0" and "abc" all become 120.
						int cacheTimeout = 120;
						try {
							cacheTimeout = Integer.valueOf(ekmProperties.getProperty(keysToMigrate[i]));
							if (cacheTimeout > 120 || cacheTimeout <= 0) {
								cacheTimeout = 120;
							}
						} catch (NumberFormatException ne) {
							cacheTimeout = 120;
						}
						newch.setProperty(keysToMigrate[i], String.valueOf(cacheTimeout));
					} else {
						// Names that are absent from the source are skipped, so the configuration
						// file only gets values that actually exist.
						newch.setProperty(keysToMigrate[i], ekmProperties.getProperty(keysToMigrate[i]));
					}
				}
			}
			
			debug.trace(METHOD, CLASS, METHOD,	STRINGS[4] + newch);
			// Configuration is written before the database update, so a failure in the device-type
			// step leaves the file already changed.
			MigrateUtil.writeToTKLMConfigFile(newch);
			migrateDeviceTypeAttributes();
			dumpStat();
		} catch (Exception e) {
			debug.trace(METHOD, CLASS, METHOD,	e);
			throw new KLMException(e);
		}
	}
	
	/**
	 * The body is empty, so calling it reverts nothing that migrate wrote.
	 */
	public void rollback() throws Exception {
	}
	
	/**
	 * True only when both keysToMigrateToDb[1] and [2] are present and the server type equals
	 * STRINGS[0] ignoring case, or the superclass counters countDevicesJag or countDevicesUnknown
	 * are nonzero.
	 */
	public boolean getJAGStatus(Properties ekmProps) {
		boolean isJag = false;
		Object jagKey1 = ekmProps.get(keysToMigrateToDb[1]);
		Object jagKey2 = ekmProps.get(keysToMigrateToDb[2]);
		boolean key1Found = (jagKey1 != null) ? true : false;
		boolean key2Found = (jagKey2 != null) ? true : false;
		String serverTypeValue = (String) ekmProps.get(STRINGS[2]);
		boolean jagServerType = (serverTypeValue != null && STRINGS[0].equalsIgnoreCase(serverTypeValue)) ? true : false;
		if (key1Found && key2Found && (jagServerType || countDevicesJag !=0 || countDevicesUnknown != 0)) {
			isJag = true;
		}
		return isJag;
	}

	/**
	 * True when the key-set property is non-empty and the server type equals STRINGS[0] ignoring
	 * case, or countDevicesLTO or countDevicesUnknown from the superclass is nonzero.
	 */
	public boolean getLTOStatus(Properties ekmProps) {
		boolean isLto = false;
		String symKeySet = (String) ekmProps.get(STRINGS[1]);
		boolean found = (symKeySet != null && symKeySet.toString().length() > 0) ? true : false;
		String serverTypeValue = (String) ekmProps.get(STRINGS[2]);
		boolean ltoServerType = (serverTypeValue != null && STRINGS[0].equalsIgnoreCase(serverTypeValue)) ? true : false;
		if (found && (ltoServerType || countDevicesLTO !=0 || countDevicesUnknown != 0)) {
			isLto = true;
		}
		return isLto;
	}
		
	/**
	 * returns the key group name if a matching group exists or a new group was filled with keys 
	 * returns null otherwise
	 */
	public String migrateSymmetricKeySetProeprty (String defaultKey) throws KLMException {
		// Splits defaultKey into entries and compares the first one with the names of all existing
		// key groups; if none matches, it creates a new LTO group named STRINGS[27], resolves each
		// entry to keys by alias in DEFAULT_KS_NAME and adds them one by one. Every exception is
		// logged and rethrown as a KLMException carrying only the localized message.
		final String METHOD = STRINGS[34];
		debug.entry(STRINGS[8], CLASS, METHOD, new Object[] { defaultKey });

		try {
			if (defaultKey == null) {
				debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[37]);
				return null;
			}
			String[] keyArray = defaultKey.split("");
			GroupEntity groupEntity = GroupEntity.getInstance();
			Collection result = groupEntity.searchByTemplate(new KLMKeyGroup());
			if (result != null) {
				debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[16] + result.size());	
			} else {
				debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[19]);	
			}
			
			// With several entries, any existing group named like the first entry stops the method
			// with null; with a single entry, a matching group's name is returned and nothing is
			// created.
			if (keyArray.length > 1 && result != null) {

				for (int i = 0; i < keyArray.length; i++) {
					for (Iterator iter = result.iterator(); iter.hasNext();) {
						KLMGroup element = (KLMGroup) iter.next();
						if (element.getGroupName() != null
								&& element.getGroupName().equalsIgnoreCase(
										keyArray[0])) {
							debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[22]);
							return null;
						}
					}
				}
			} else if (result != null) {
				for (Iterator iter = result.iterator(); iter.hasNext();) {
					KLMGroup element = (KLMGroup) iter.next();
					if (element.getGroupName() != null
							&& element.getGroupName().equalsIgnoreCase(
									keyArray[0])) {
						return keyArray[0];
					}
				}
			}
			
			//group doesn't exist, so create the group
			Date currentDate = new Date();
			// The group is persisted before the keys are resolved so that its UUID is available to
			// addMembers below.
			KLMKeyGroup keyGroup = new KLMKeyGroup();
			keyGroup.setGroupName(STRINGS[27]);
			keyGroup.setDeviceType(KLMDeviceType.DefaultDeviceType.LTO.ordinal());
			keyGroup.setInitializationDate(currentDate);
			keyGroup.setActivationDate(currentDate);
			KeyMetaDataEntity entity = KeyMetaDataEntity.getInstance();
			
			debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[30] + keyGroup.toString());	
			KLMKeyGroup createdGroup = (KLMKeyGroup) groupEntity.create(keyGroup);

			debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[33]);	
			
			ArrayList keyList = new ArrayList();
			ArrayList aliasList = new ArrayList();
			//create key objects based on automated alias generation
			for (int i = 0; i < keyArray.length; i++) {
				keyArray[i] = keyArray[i].trim();
				int aliasSize = keyArray[i].split("")[0].length();
				// Entries whose first piece is longer than 12 characters are logged and skipped,
				// except for length 21; for example lengths 10 and 21 are processed, while 13 is
				// skipped.
				if (aliasSize > 12 && aliasSize != 3*7) {
					debug.trace(STRINGS[8], CLASS, METHOD, propertyResource.getString(STRINGS[17])); 	
				} else {
					String ksMkaHeader = "";
					String start = "";
					try {
						// The first three characters (or fewer) become the alias prefix; when the
						// length exceeds 4, the rest of the entry from index 3 becomes the range
						// part, and for a length of exactly 4 it stays empty.
						if (aliasSize <= 3) {
							start = keyArray[i].substring(0, aliasSize);
						} else {
							start = keyArray[i].substring(0, 3);				
							if (aliasSize > 4) {
								ksMkaHeader = keyArray[i].substring(3,keyArray[i].length());							
							}
						}
					} catch (Exception e) {
						debug.trace(STRINGS[8], CLASS, METHOD, propertyResource.getFormattedString(STRINGS[15],new Object[] {keyArray[i]})); 	
					}
					// If the range part matches this pattern, aliases are generated from a hex
					// range; otherwise the whole trimmed entry is looked up as one alias.
					Pattern pInt = Pattern.compile(STRINGS[18]);
					boolean range = pInt.matcher(ksMkaHeader).matches();		
					debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[21] + range);											
					if (range) {					
						byte[] byteUUID = null;
						String[] vals = ksMkaHeader.split("");
						// Both bounds are parsed as hex, for example "0A" and "0F" give 10 and 15,
						// which generates six aliases with the ends included.
						BigInteger endInt = new BigInteger(vals[1], 16);
						BigInteger strtInt = new BigInteger(vals[0], 16);
						// A range whose end is not greater than its start is logged, and the
						// method returns null at once.
						if (endInt.longValue() > strtInt.longValue()) {
							for (long n=strtInt.longValue(); n<=endInt.longValue(); n++) {
								try {
									// Each number becomes a 9-byte array whose hex text is
									// appended to the prefix; any exception from the conversion is
									// ignored.
									byteUUID = EKMKeyStoreInfoProvider.LongToByteArray(n, 9);
								} catch (Exception e) {}
								String generatedAlias = start + TKLMUtil.byteArrayToHexString(byteUUID);
								boolean lookupKey = true;										
								if (ksMkaHeader.length() == 3*6) {
									if (!ksMkaHeader.substring(3,2).equals(STRINGS[26])) {
										lookupKey = false;	
									}					
								}
								if (lookupKey) {
									// A null lookup is only logged; more than one match aborts the
									// whole method; exactly one match records its UUID and alias
									// at the same index in the two parallel lists.
									KLMKey[] keys = entity.lookupKeyByAlias(generatedAlias, DEFAULT_KS_NAME);
									if (keys == null) { 
										debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[29] + generatedAlias + STRINGS[32]);	
									}  else if (keys.length > 1) { 
										throw new KLMException (propertyResource.getFormattedString(STRINGS[36],new Object[] {generatedAlias}));
									}
									if (keys != null) { 								
										debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[12] + keys[0].getUUID() + STRINGS[14] + createdGroup.getGroupName());
										keyList.add(keys[0].getUUID());
										aliasList.add(keys[0].getAlias());
									}		
								}
							}	
						} else {
							debug.trace(STRINGS[8], CLASS, METHOD, propertyResource.getString(STRINGS[24]));
							return null;
						}					
					} else {
						// Same lookup rule as for generated aliases: no match is skipped, and
						// several matches abort.
						KLMKey[] keys = entity.lookupKeyByAlias(keyArray[i], DEFAULT_KS_NAME);
						if (keys == null) { 
							debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[29] + keyArray[i] + STRINGS[32]);	
						}  else if (keys.length > 1) { 
							throw new KLMException (propertyResource.getFormattedString(STRINGS[36],new Object[] {keyArray[i]}));
						}
						if (keys != null) { 								
							debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[12] + keys[0].getUUID() + STRINGS[14] + createdGroup.getGroupName());
							keyList.add(keys[0].getUUID());
							aliasList.add(keys[0].getAlias());
						}															
					}				
				}
			}
			debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[12] + keyList.size() + STRINGS[20]);											
			//add keys to group
			ArrayList keyArrayList4Add = new ArrayList(1);
			
			int goodKeys = 0;
			for (int i = 0; i < keyList.size(); i++) {
				keyArrayList4Add.clear();
				keyArrayList4Add.add(keyList.get(i));
				try {
					groupEntity.addMembers(keyArrayList4Add, createdGroup.getUuid(), KLMGroup.MEMBER_TYPE.KEY.getMemberType());
					goodKeys++;
					debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[23] + aliasList.get(i) + STRINGS[25]);
				} 
				catch (EntityExistsInOtherGroupsException e) {
					debug.trace(STRINGS[8], CLASS, METHOD, e);
					debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[28] + aliasList.get(i) + STRINGS[31]);
				}
				catch (Exception e) {
					e.printStackTrace();
					debug.trace(STRINGS[8], CLASS, METHOD, e);
					throw new KLMException(e.getLocalizedMessage());
				}
			}			
			
			debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[35] + goodKeys + STRINGS[20]);
			// A group that got no keys is deleted and null is returned; otherwise the returned
			// name is STRINGS[27], the name the group was created with.
			if (goodKeys == 0) { 				
				debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[11]);
				debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[13] + createdGroup.getUuid());
				groupEntity.delete(createdGroup.getUuid());
				return null;
			} else {
				return STRINGS[27];
			}

		} catch (Exception e) {
			e.printStackTrace();
			debug.trace(STRINGS[8], CLASS, METHOD, e);
			throw new KLMException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * For device type ids 1, 2 and 3, it builds a new extended-property set and stores it with
	 * update(i, deviceType, false). Id 1 gets the accept flag plus whichever of the two
	 * keysToMigrateToDb values exist; id 2 gets the flag plus symKeySet when it is not null; id 3
	 * only logs and stores an empty set.
	 */
	private void migrateDeviceTypeAttributes() throws KLMException {
		final String METHOD = STRINGS[46];
		debug.entry(STRINGS[8], CLASS, METHOD);
		// The instance is fetched and its result is discarded.
		DeviceTypeCache.getInstance();
		String serverTypeValue = (String) ekmProperties.get(STRINGS[2]);
		
		String key1 = (String) this.ekmProperties.get(keysToMigrateToDb[1]);
		String key2 = (String) this.ekmProperties.get(keysToMigrateToDb[2]);
		String acceptUnknownDrives;
		if (serverTypeValue != null && serverTypeValue.equalsIgnoreCase(STRINGS[0])) {
			acceptUnknownDrives = "";
		} else {
			acceptUnknownDrives = "";
		}
		debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[45] + acceptUnknownDrives);	
		// The loop covers ids 1, 2 and 3.
		for (int i = 1; i < 4; i++) {
			debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[44] + i);	
			DeviceTypeEntity entity = DeviceTypeEntity.getInstance();
			KLMDeviceType deviceType = new KLMDeviceType();
			Properties extendedProperties = new Properties();
			if (i == 1) {
				extendedProperties.put(ACCEPT_UNKNOWN_DRIVES_IN_DB, acceptUnknownDrives);
				if (key1 != null) {
					extendedProperties.put(keysToMigrateToDb[1], key1);
				}
				if (key2 != null) {
					extendedProperties.put(keysToMigrateToDb[2], key2);
				}
			} else if (i == 2) {
				extendedProperties.put(ACCEPT_UNKNOWN_DRIVES_IN_DB, acceptUnknownDrives);
				if (this.symKeySet != null) {
					extendedProperties.put(STRINGS[1], this.symKeySet);
				}							
			} else {
				debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[43] + i + STRINGS[42] + STRINGS[41]);	
			}
			deviceType.setExtendedProperties(extendedProperties);
			debug.trace(STRINGS[8], CLASS, METHOD, STRINGS[40] + deviceType.toString());	
			entity.update(i, deviceType, false);
		}
	}
	/**
	 * Joins STRINGS[49] and STRINGS[48] around the value of system property STRINGS[50] and logs
	 * the text once; if that property is unset, string concatenation inserts the text "null".
	 */
	public void dumpStat() {
		final String m = STRINGS[47];
		String n = System.getProperty(STRINGS[50]);
		StringBuffer sb = new StringBuffer();
		sb.append(n + STRINGS[49]);
		sb.append(n + STRINGS[48] + n);
		sb.append(STRINGS[49] + n);
		
		debug.trace(STRINGS[8], CLASS, m, sb.toString());	
	}

	/**
	 * Only a one-character input is XORed with 0x7b here; unmask then XORs index 0 with 111, so
	 * such a character ends up XORed with 0x7b^0x6f = 0x14.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x7b;
		}
		return chars;
	}

	/**
	 * Each char is XORed in place with a key picked by its position modulo 5 (111, 9, 67, 71,
	 * 123), so the keys repeat every five chars; for example position 7 gives 7 % 5 = 2, which
	 * uses 67. XOR undoes itself, so applying the same keys twice returns the input.
	 */
	private static String unmask(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 111;
					break;
				case 1:
					key = 9;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 123;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

}
