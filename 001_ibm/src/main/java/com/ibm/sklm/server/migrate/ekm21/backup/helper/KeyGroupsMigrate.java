package com.ibm.sklm.server.migrate.ekm21.backup.helper;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.sklm.server.migrate.ekm21.backup.MigrationConfigEKM21;
import com.ibm.sklm.server.migrate.ekm21.backup.MigrationConfigPropertiesEKM21;
import com.ibm.sklm.server.migrate.ekm21.backup.util.KLMDeviceType;
import com.ibm.sklm.server.migrate.ekm21.common.UUIDFactory;
import com.ibm.sklm.server.migrate.ekm21.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;

import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns the tape-key manager's key groups into LTO key groups of the server (KMT_GROUP with its
 * KMT_GROUP_MEMBERS). The key group file is KEYGROUPS_FILE of backup.properties; without one no
 * group is migrated. It is read as XML: every element named KeyGroup is a group, named by its
 * name (or id) attribute or child; the aliases of its keys are the values of its descendants
 * named key, keyAlias or alias (attribute alias or text). Keys that were not migrated from the
 * keystore are left out.
 */
public class KeyGroupsMigrate extends MigrateComp {

	/**
	 * Name passed to every debug entry, exit and trace call of this class.
	 */
	private static final String CLASS = KeyGroupsMigrate.class.getName();
	/** KLMGroup.GROUP_TYPE.KEY and KLMGroup.MEMBER_TYPE.KEY of the server. */
	private static final int GROUP_TYPE_KEY = 1;
	private static final int MEMBER_TYPE_KEY = 1;

	private final EKM21Debug debug = EKM21Debug.getInstance();
	private final Properties config;
	private final SKLMDB keyData;
	private final Map<String, String> keyAliasMap;
	private String keyGroupFile;

	private final SKLMDB keyGroups = new SKLMDB();
	private final SKLMDB keyGroupMembers = new SKLMDB();

	/**
	 * The alias map is kept, not copied, and read only in migrate, so it has to be filled by then,
	 * not by construction time. Calls init, so a configured key group file that does not exist
	 * fails here, before anything is migrated.
	 */
	public KeyGroupsMigrate(Properties prop, SKLMDB keyData, Map<String, String> keyAliasMap) throws KeyManagerException {
		this.config = prop;
		this.keyData = keyData;
		this.keyAliasMap = keyAliasMap;
		// Table objects are set up front so getKMTGROUP and getKMTGROUPMEMBERS are non-null in
		// migrate and dumpStat, even when no group is written.
		keyGroups.setKMTGROUP(new SKLMDB.KMTGROUP());
		keyGroupMembers.setKMTGROUPMEMBERS(new SKLMDB.KMTGROUPMEMBERS());
		init();
	}

	@Override
	public void init() throws KeyManagerException {
		// A null setting means no key groups at all. A set path is checked only for existence
		// here; an unreadable file or bad XML fails later, in migrate.
		keyGroupFile = MigrationConfigEKM21.getInstance().getProperty(MigrationConfigPropertiesEKM21.KEYGROUPS_FILE);
		if (keyGroupFile != null && !new File(keyGroupFile).exists()) {
			throw new KeyManagerException("Key group file " + keyGroupFile + " not found");
		}
	}

	@Override
	public void migrate() throws KeyManagerException {
		String methodName = "migrate";
		debug.entry("all", CLASS, methodName);
		if (keyGroupFile == null) {
			debug.trace("all", CLASS, methodName, "No key group file: no key groups to migrate");
			debug.exit("all", CLASS, methodName);
			return;
		}
		// A parse failure already comes as a KeyManagerException naming the file, so it is not
		// wrapped again.
		Document doc = XmlFileReader.parse(keyGroupFile);
		try {
			// One timestamp for the whole run: every group row gets the same INITIALIZATIONDATE.
			GregorianCalendar now = new GregorianCalendar();
			for (Element group : XmlFileReader.elements(doc.getDocumentElement(), "KeyGroup")) {
				String name = XmlFileReader.value(group, "name", "id");
				// A group with no name, or only blanks, is skipped whole, keys included. The name
				// attribute wins over id, and any attribute wins over a child element.
				if (name == null || name.length() == 0) {
					continue;
				}
				// Created before the members because every member row carries it. A group whose
				// keys were all left out still gets a row, with KEYCOUNT 0.
				String groupUuid = UUIDFactory.getInstance().createUUID(UUIDFactory.PREFIX_GROUP);
				int count = 0;
				String lastMember = null;
				for (Element member : XmlFileReader.elements(group, "key", "keyAlias", "alias")) {
					// An alias attribute wins over the element text. The text includes any nested
					// element text, trimmed only at both ends.
					String alias = member.hasAttribute("alias") ? member.getAttribute("alias").trim()
							: member.getTextContent().trim();
					String keyUuid = keyAliasMap.get(alias);
					// Keys not in the map are neither written nor counted, so KEYCOUNT counts only
					// keys that exist after the migration.
					if (keyUuid == null) {
						debug.trace("all", CLASS, methodName, "Key " + alias + " of group " + name + " was not migrated");
						continue;
					}
					SKLMDB.KMTGROUPMEMBERS.Row row = new SKLMDB.KMTGROUPMEMBERS.Row();
					row.setGROUPID(groupUuid);
					row.setMEMBERID(keyUuid);
					row.setMEMBERTYPE(MEMBER_TYPE_KEY);
					keyGroupMembers.getKMTGROUPMEMBERS().getRow().add(row);
					// After the loop this holds the last migrated member in document order.
					lastMember = keyUuid;
					count++;
				}
				SKLMDB.KMTGROUP.Row row = new SKLMDB.KMTGROUP.Row();
				row.setUUID(groupUuid);
				row.setGROUPNAME(name);
				row.setGROUPTYPE(GROUP_TYPE_KEY);
				// Stores the enum ordinal, so reordering KLMDeviceType.DefaultDeviceType changes
				// the value written.
				row.setDEVICETYPEID((short) KLMDeviceType.DefaultDeviceType.LTO.ordinal());
				// KEYCOUNT and KEYUNUSED both take the number of member rows written. Three
				// aliases with one not migrated give 2 and 2.
				row.setKEYCOUNT(count);
				row.setKEYUNUSED(count);
				// Null, so omitted from the XML, when no member was written.
				row.setLASTACTIVEMEMBER(lastMember);
				row.setINITIALIZATIONDATE(DatatypeFactory.newInstance().newXMLGregorianCalendar(now));
				row.setVERSION(0);
				keyGroups.getKMTGROUP().getRow().add(row);
			}
		} catch (Exception e) {
			debug.trace("all", CLASS, methodName, e);
			throw new KeyManagerException(e);
		}
		dumpStat();
		debug.exit("all", CLASS, methodName);
	}

	@Override
	public void dumpStat() {
		// Counts all rows held so far, groups and members.
		System.out.println("Key groups migrated : " + keyGroups.getKMTGROUP().getRow().size()
				+ ", members : " + keyGroupMembers.getKMTGROUPMEMBERS().getRow().size());
	}

	@Override
	public void rollback() throws Exception {
		// nothing is written to the tape-key manager's files
	}

	public SKLMDB getKeyGroups() {
		return keyGroups;
	}

	public SKLMDB getKeyGroupMembers() {
		return keyGroupMembers;
	}
}
