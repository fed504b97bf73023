/*
 * Holds one backup's descriptor values and its items: an optional database item, a collection of
 * configuration file items and a collection of key store items. getAllFileItems flattens the
 * file-based items into one new list. matchesOS and matches compare this backup with another by
 * recorded operating system type and product home directory. Both item collections start as empty
 * lists, but their setters accept null, and getAllFileItems tolerates that. All state is plain
 * mutable fields with no synchronization, so a shared instance needs outside coordination.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A backup (or the state to restore into): its descriptor values and its items.
 */
public class KLMBackup implements Serializable {

	/**
	 * Fixed stream version, so instances serialized under this value deserialize only while it
	 * stays the same.
	 */
	private static final long serialVersionUID = 315712057123189291L;

	private String backupFilePath;
	private String description;
	private String productVersion;
	private String backupVersion;
	private String productHomeDir;
	private String sourceOSType;
	private String sourceOSDescription;
	private String timestamp;
	private String createdBy;
	private String algorithm;
	private String pbeAlgorithm;
	private String dB2Instance;
	private String backupProcessType;
	private KLMBackupDatabaseItem databaseMetaDataItem;
	/**
	 * Starts empty rather than null so callers can add items right away; setConfigFileItems can
	 * still store null here.
	 */
	private Collection<KLMBackupFileItem> configFileItems = new ArrayList<KLMBackupFileItem>();
	/**
	 * Typed as the base item, so it can hold non-file items; only the KLMBackupFileItem entries
	 * reach getAllFileItems.
	 */
	private Collection<KLMBackupItem> keystoreItems = new ArrayList<KLMBackupItem>();

	/**
	 * The configuration files and the key store files.
	 */
	public Collection<KLMBackupFileItem> getAllFileItems() {
		// A fresh list on each call, so adding to or removing from the result never changes this
		// backup's own collections, though the items inside are the same objects.
		Collection<KLMBackupFileItem> all = new ArrayList<KLMBackupFileItem>();
		if (configFileItems != null) {
			// Configuration items come first, then file-typed key store items, each group in its
			// source collection's iteration order.
			all.addAll(configFileItems);
		}
		if (keystoreItems != null) {
			for (KLMBackupItem item : keystoreItems) {
				// Key store entries of other item types, such as a KLMBackupDatabaseItem, are
				// dropped. Example: two config files plus key store items [file item, database
				// item] give three results.
				if (item instanceof KLMBackupFileItem) {
					all.add((KLMBackupFileItem) item);
				}
			}
		}
		return all;
	}

	/**
	 * Same operating system type (case ignored).
	 */
	public boolean matchesOS(KLMBackup other) {
		// False when this backup has no OS type; a null OS type on the other backup also gives
		// false, but a null other throws NullPointerException. Example: "Linux" matches "LINUX".
		return sourceOSType != null && sourceOSType.equalsIgnoreCase(other.getSourceOSType());
	}

	/**
	 * Same operating system and same product home, so the original file paths apply here.
	 */
	public boolean matches(KLMBackup other) {
		// Home directories compare exactly, case included, unlike the OS type, so "/opt/x" and
		// "/OPT/x" on the same OS do not match. The OS check runs first, so a null other throws
		// there.
		return matchesOS(other) && productHomeDir != null && productHomeDir.equals(other.getProductHomeDir());
	}

	public String getBackupFilePath() {
		return backupFilePath;
	}

	public void setBackupFilePath(String backupFilePath) {
		this.backupFilePath = backupFilePath;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getBackupVersion() {
		return backupVersion;
	}

	public void setBackupVersion(String backupVersion) {
		this.backupVersion = backupVersion;
	}

	public String getProductHomeDir() {
		return productHomeDir;
	}

	public void setProductHomeDir(String productHomeDir) {
		this.productHomeDir = productHomeDir;
	}

	public String getSourceOSType() {
		return sourceOSType;
	}

	public void setSourceOSType(String sourceOSType) {
		this.sourceOSType = sourceOSType;
	}

	public String getSourceOSDescription() {
		return sourceOSDescription;
	}

	public void setSourceOSDescription(String sourceOSDescription) {
		this.sourceOSDescription = sourceOSDescription;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getPBEAlgorithm() {
		return pbeAlgorithm;
	}

	public void setPBEAlgorithm(String pbeAlgorithm) {
		this.pbeAlgorithm = pbeAlgorithm;
	}

	public String getDB2Instance() {
		return dB2Instance;
	}

	public void setDB2Instance(String dB2Instance) {
		this.dB2Instance = dB2Instance;
	}

	public String getBackupProcessType() {
		return backupProcessType;
	}

	public void setBackupProcessType(String backupProcessType) {
		this.backupProcessType = backupProcessType;
	}

	public KLMBackupDatabaseItem getDatabaseMetaDataItem() {
		return databaseMetaDataItem;
	}

	public void setDatabaseMetaDataItem(KLMBackupDatabaseItem databaseMetaDataItem) {
		this.databaseMetaDataItem = databaseMetaDataItem;
	}

	public Collection<KLMBackupFileItem> getConfigFileItems() {
		return configFileItems;
	}

	public void setConfigFileItems(Collection<KLMBackupFileItem> configFileItems) {
		this.configFileItems = configFileItems;
	}

	public Collection<KLMBackupItem> getKeystoreItems() {
		return keystoreItems;
	}

	public void setKeystoreItems(Collection<KLMBackupItem> keystoreItems) {
		this.keystoreItems = keystoreItems;
	}

	public String toString() {
		// Prints every field; the database item and the items in both collections appear through
		// their own toString.
		return "KLMBackup [" + "backupFilePath=" + backupFilePath + ", "
				+ "description=" + description + ", "
				+ "productVersion=" + productVersion + ", "
				+ "backupVersion=" + backupVersion + ", "
				+ "productHomeDir=" + productHomeDir + ", "
				+ "sourceOSType=" + sourceOSType + ", "
				+ "sourceOSDescription=" + sourceOSDescription + ", "
				+ "timestamp=" + timestamp + ", "
				+ "createdBy=" + createdBy + ", "
				+ "algorithm=" + algorithm + ", "
				+ "pbeAlgorithm=" + pbeAlgorithm + ", "
				+ "dB2Instance=" + dB2Instance + ", "
				+ "backupProcessType=" + backupProcessType + ", "
				+ "databaseMetaDataItem=" + databaseMetaDataItem + ", "
				+ "configFileItems=" + configFileItems + ", "
				+ "keystoreItems=" + keystoreItems + "]";
	}
}
