package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.vobjects.KLMBackup;

/**
 * This class contains information necessary to restore KLM keystore.
 */
class KLMRestore {
	
	private String productHomeDir = null;
	private String sourceOSType = null;
	private String sourceOSDescription = null;
	private String productVersion = null;
	

	/**
	 * Returns product version.
	 * @return product version
	 */
	public String getProductVersion() {
		return productVersion;
	}

	/**
	 * Sets product version.
	 * @param productVersion the product version.
	 */
	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	/**
	 * Returns source operating system description. This is system dependent.
	 * The description includes operating system details.
	 * @return source operating system description
	 */
	public String getSourceOSDescription() {
		return sourceOSDescription;
	}

	/**
	 * Sets source operating description. This is system dependent.
	 * The description includes operating system details.
	 * @param sourceOSDescription source operating system description
	 */
	public void setSourceOSDescription(String sourceOSDescription) {
		this.sourceOSDescription = sourceOSDescription;
	}	
	
	/**
	 * Returns source operating system type.
	 * @return source operating system
	 */
	public String getSourceOSType() {
		return sourceOSType;
	}

	/**
	 * Sets source operating system.
	 * @param sourceOSType source operating system 
	 */
	public void setSourceOSType(String sourceOSType) {
		this.sourceOSType = sourceOSType;
	}

	/**
	 * Returns product home directory.
	 * @return product home directory
	 */
	public String getProductHomeDir() {
		return productHomeDir;
	}

	/**
	 * Sets product home directory.
	 * @param productHomeDir product home directory
	 */
	public void setProductHomeDir(String productHomeDir) {
		this.productHomeDir = productHomeDir;
	}
	
	/**
	 * Used for debugging purpose. 
	 * @return string representation of KLM configuration.
	 */
	@Override
	public String toString() {
		// Each field is on its own line; unset fields print as "null".
		StringBuffer sb = new StringBuffer();
		sb.append("KLMRestore [");
		sb.append("\n productHomeDir = " + productHomeDir);
		sb.append("\n sourceOSType = " + sourceOSType);
		sb.append("\n sourceOSDescription = " + sourceOSDescription);
		sb.append("\n productVersion = " + productVersion);
		sb.append("\n]");
		return sb.toString();
	}
	
	/**
	 * Returns true if this KLM configuration matches the provide KLM configuration.
	 * @param backup the KLM backup
	 * @return true is this KLM configuration matches the provide KLM configuration.
	 */
	public boolean matches(KLMBackup backup) {
		// The backup's getters are dereferenced, so a null product version, OS type or home dir in
		// the backup throws NullPointerException; null fields here just give false. Description is
		// not compared.
		if(backup.getProductVersion().equals(productVersion) &&
				backup.getSourceOSType().equals(sourceOSType) && 
				backup.getProductHomeDir().equals(productHomeDir)) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns true if the operating system type of this KLM configuration matches the one of the provided backup.
	 * @param backup the KLM backup
	 * @return true if the operating system types match.
	 */
	public boolean matchesOS(KLMBackup backup) {
		// Only the OS type is compared; version, home dir and description may differ.
		if(backup.getSourceOSType().equals(sourceOSType)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if this backup format version is same as current KLM configuration version.
	 * @param backup the KLM backup
	 * @return true if this backup format version is same as current KLM configuration version.
	 */
	public boolean matchesVersion(KLMBackup backup) {
		// Compares the backup format version, not the backup's product version, against this
		// product version.
		if(backup.getBackupVersion().equals(productVersion)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if this KLM configuration matches the provide KLM configuration strictly.
	 * @param backup the KLM backup
	 * @return true if this KLM configuration matches the provide KLM configuration strictly.
	 */
	public boolean matchesStrictly(KLMBackup backup) {
		// Same as matches plus the OS description, so a backup from another OS release of the same
		// type fails here.
		if(backup.getProductVersion().equals(productVersion) &&
				backup.getSourceOSType().equals(sourceOSType) && 
				backup.getSourceOSDescription().equals(sourceOSDescription) && 
				backup.getProductHomeDir().equals(productHomeDir)) {
			return true;
		}
		return false;
	}
}
