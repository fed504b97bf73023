package com.ibm.sklm.server.export;

import com.ibm.sklm.server.migrate.manifest.schema.Backup;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;

/**
 * The manifest of an export file: the backup manifest model (info, source OS, product info,
 * items) plus the export's UUID and the exported key group.
 */
public class Export extends Backup implements Cloneable {

	/**
	 * Written as the manifest's EXPORT_UUID attribute and used as the prefix of the summary file's
	 * name.
	 */
	private String uuid;
	private KMTKeyGroup keyGroupInfo;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public KMTKeyGroup getKeyGroupInfo() {
		return keyGroupInfo;
	}

	public void setKeyGroupInfo(KMTKeyGroup keyGroupInfo) {
		this.keyGroupInfo = keyGroupInfo;
	}

	/**
	 * A copy with its own item list; info, source OS, product info and the items themselves are
	 * shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Export copy = (Export) super.clone();
		java.util.List<com.ibm.sklm.server.migrate.manifest.schema.FileType> files = getFiles();
		// Without a list of its own, adding an item to the copy would add it to this manifest too.
		// The FileType objects in it stay shared.
		copy.files = new java.util.ArrayList<com.ibm.sklm.server.migrate.manifest.schema.FileType>(files);
		return copy;
	}
}
