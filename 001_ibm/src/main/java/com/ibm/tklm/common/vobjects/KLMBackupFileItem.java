/*
 * Describes one backed-up file by its original path, checksum, date and size, all kept as text as
 * given. The constructor sets the inherited backup type to FILE, which separates these items from
 * the database item in the shared item hierarchy.
 */
package com.ibm.tklm.common.vobjects;

/**
 * A file in a backup: where it came from, its checksum, date and size.
 */
public class KLMBackupFileItem extends KLMBackupItem {

	private String originalFilePath;
	private String checksum;
	private String fileDate;
	/**
	 * Text, not a number; no parsing or unit check happens here.
	 */
	private String fileSize;

	public KLMBackupFileItem() {
		// FILE from construction on; setBackupType can still overwrite it.
		setBackupType(BACKUP_TYPE.FILE);
	}

	public String getOriginalFilePath() {
		return originalFilePath;
	}

	public void setOriginalFilePath(String originalFilePath) {
		this.originalFilePath = originalFilePath;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getFileDate() {
		return fileDate;
	}

	public void setFileDate(String fileDate) {
		this.fileDate = fileDate;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String toString() {
		return "KLMBackupFileItem [" + "originalFilePath=" + originalFilePath + ", "
				+ "checksum=" + checksum + ", "
				+ "fileDate=" + fileDate + ", "
				+ "fileSize=" + fileSize + "]";
	}
}
