/*
 * Gathers the export, key group and manifest info for one export and builds a JSON manifest from
 * them. The manifest has top-level attributes for the source machine, product, export and key
 * group, plus a "files" array giving each exported file's size, date, path and types. The export
 * and manifest-info setters store clones rather than the caller's objects. getJSON builds the
 * manifest on its first call and caches it, so the setters must run before that call; later
 * changes do not reach the returned manifest.
 */
package com.ibm.sklm.server.export;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.sklm.server.migrate.manifest.schema.FileType;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.jar.Attributes;

public class ExportContentInfo implements ExportType {

	/**
	 * Passed with the GMT time zone to ExportHandler.getTimestampString to format each file's
	 * FILE-DATE.
	 */
	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ssZ";

	private String description;
	private KMTKeyGroup keyGroup;
	private KeyGroupDBManifestInfo keyGroupDBManifestInfo;
	private Export export;

	public KMTKeyGroup getKeyGroup() {
		return keyGroup;
	}

	public void setKeyGroup(KMTKeyGroup keyGroup) {
		this.keyGroup = keyGroup;
	}

	public Export getExport() {
		return export;
	}

	public void setExport(Export export) {
		try {
			// If cloning fails, the stack trace is printed and the field keeps its previous value.
			// createManifest needs this field set, or it fails on the null export.
			this.export = (Export) export.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	public KeyGroupDBManifestInfo getKeyGroupDBManifestInfo() {
		return keyGroupDBManifestInfo;
	}

	public void setKeyGroupDBManifestInfo(
			KeyGroupDBManifestInfo keyGroupDBManifestInfo) {
		try {
			this.keyGroupDBManifestInfo = (KeyGroupDBManifestInfo) keyGroupDBManifestInfo
					.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null until getJSON first runs, then reused for every later call.
	 */
	private JSONObject json = null;

	public JSONObject getJSON() throws KLMException {
		if (json == null) {
			json = createManifest();
		}
		return json;
	}

	private JSONObject createManifest() throws KLMException {

		Collection<FileType> fileItems = this.export.getFiles();

		// create manifest root
		JSONObject json = new JSONObject();

		json.put(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
		json.put(Attributes.Name.CONTENT_TYPE.toString(), "SKLM EXPORT");

		// A null result from checkManifestAttribute falls back to "SKLM EXPORT". The result is
		// stored back into the field, so getDescription returns the checked value afterward.
		description = ExportHandler.checkManifestAttribute(description);
		if (description == null) {
			description = "SKLM EXPORT";
		}

		json.put("UUID", this.export.getUuid());
		json.put("DESCRIPTION", description);

		try {
			// Records the local host's address at the moment the manifest is built; a failed
			// lookup is wrapped in a KLMException.
			json.put("SOURCE-MACHINE-IP", InetAddress.getLocalHost()
					.getHostAddress());
		} catch (UnknownHostException e) {
			throw new KLMException(e);
		}
		json.put("FILE-PATH", this.export.getInfo().getPath());
		json.put("PRODUCT-VERSION", this.export.getKLMInfo().getProductVersion());
		json.put("SOURCE-OS-DESCRIPTION", this.export.getSourceOS().getDescription());
		json.put("SOURCE-OS-TYPE", this.export.getSourceOS().getType());
		// Uses the time value's own toString, not DATE_FORMAT.
		json.put("EXPORT_TIMESTAMP", this.export.getInfo().getTime()
				.toString());
		json.put("EXPORT-VERSION", this.export.getInfo().getVersion());
		json.put("PRODUCT-HOME", this.export.getKLMInfo().getProductHome());
		json.put("CREATED-BY", this.export.getInfo().getCreatedBy());
		json.put("ALGORITHM", this.export.getInfo().getAlgorithm());
		json.put("KEYGROUP_NAME", this.export.getKeyGroupInfo().getName());
		json.put("KEYGROUP_DESCRIPTION", this.export.getKeyGroupInfo()
				.getDescription());
		json.put("KEYGROUP_REF_ID", this.export.getKeyGroupInfo()
				.getReferenceIdentifier());
		json.put("KEYGROUP_TYPE", "" +this.export.getKeyGroupInfo().getKeyGroupType());
		// Written only for values of zero or more, so a negative base family id leaves the key
		// out.
		if (this.export.getKeyGroupInfo().getBaseFamilyId() >=0) {
			json.put("KEYGROUP_BASEFAMILY_ID", "" + this.export.getKeyGroupInfo()
					.getBaseFamilyId());
		}
		
		// Each list is written as its toString and only when it is non-null. Without manifest
		// info, none of these four keys appear.
		if (this.keyGroupDBManifestInfo != null) {
			if (this.keyGroupDBManifestInfo.getDevicesList() != null) {
				json.put("KEYGROUP_DEVICES_LIST", this.keyGroupDBManifestInfo
						.getDevicesList().toString());
			}
			if (this.keyGroupDBManifestInfo.getKeysList() != null) {
				json.put("KEYGROUP_KEYS_LIST", this.keyGroupDBManifestInfo
						.getKeysList().toString());
			}
			if (this.keyGroupDBManifestInfo.getCertificatesList() != null) {
				json.put("KEYGROUP_CERT_LIST", this.keyGroupDBManifestInfo
						.getCertificatesList().toString());
			}
			if (this.keyGroupDBManifestInfo.getKeyGroupsList() != null) {
				json.put("KEYGROUP_LTOKEYGROUP_LIST", this.keyGroupDBManifestInfo
						.getKeyGroupsList().toString());
			}
		}
		JSONArray jsonFiles = new JSONArray();

		for (FileType fileItem : fileItems) {

			String originalFilePath = fileItem.getPath();
			// Size and date are read from the file on disk at its recorded path. For a missing
			// file, File.length and lastModified return 0, which gives size "0" and the epoch as
			// the date.
			File f = new File(originalFilePath);

			JSONObject jsonfile = new JSONObject();
			jsonfile.put("FILE-SIZE", String.valueOf(f.length()));
			jsonfile.put(
					"FILE-DATE",
					ExportHandler.getTimestampString(DATE_FORMAT, new Date(
							f.lastModified()), TimeZone.getTimeZone("GMT")));

			/*
			 * This is the ORIGINAL-FILE-PATH from where the file was first
			 * derived.
			 */
			jsonfile.put("ORIGINAL-FILE-PATH", originalFilePath);
			jsonfile.put("EXPORT-TYPE", fileItem.getBackupType());
			jsonfile.put("ITEM-TYPE", fileItem.getType());

			String jarEntryName = fileItem.getName();

			// The check is greater than 0, not 0 or more, so the marker must come after the first
			// character: "a!INTERNAL" gets EXTRA_ATTR, but a name starting with "!INTERNAL" does
			// not.
			if (jarEntryName.indexOf("!INTERNAL") > 0) {
				jsonfile.put("EXTRA_ATTR", "INTERNAL");
			}

			String backupTimestamp = fileItem.getBackupTimestamp();
			// The timestamp and the rollforward stop time are put as returned, without a null
			// check.
			jsonfile.put("TIMESTAMP", backupTimestamp);

			String rollforwardStoptime = fileItem.getRollforwardStopTimestamp();
			jsonfile.put("ROLLFORWARD_STOPTIME", rollforwardStoptime);

			jsonFiles.add(jsonfile);
		}
		json.put("files", jsonFiles);
		return json;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
