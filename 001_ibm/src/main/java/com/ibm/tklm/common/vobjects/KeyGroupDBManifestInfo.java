package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a key group export file holds: its devices, keys, certificates and nested key groups. A
 * list's toString ("[uuid=a, alias=b, uuid=c, alias=d]") is the form written to the export
 * summary and parsed back on import. Every list stays null until its first entry is added.
 */
public class KeyGroupDBManifestInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = -5021707652287120566L;

	/**
	 * All lists start null, and a getter returns null, not an empty list, for a kind with no
	 * entries.
	 */
	private String fileName = null;
	private List<DeviceManifest> devicesList = null;
	private List<KeyManifest> keysList = null;
	private List<CertificateManifest> certificatesList = null;
	private List<KeyGroupManifest> keyGroupsList = null;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public List<DeviceManifest> getDevicesList() {
		return devicesList;
	}

	/**
	 * Creates the list on the first add. A null device is added as given.
	 */
	public void addDevice(DeviceManifest device) {
		if (devicesList == null) {
			devicesList = new ArrayList<DeviceManifest>();
		}
		devicesList.add(device);
	}

	public List<KeyManifest> getKeysList() {
		return keysList;
	}

	public void addKey(KeyManifest key) {
		if (keysList == null) {
			keysList = new ArrayList<KeyManifest>();
		}
		keysList.add(key);
	}

	public List<CertificateManifest> getCertificatesList() {
		return certificatesList;
	}

	public void addCertificate(CertificateManifest cert) {
		if (certificatesList == null) {
			certificatesList = new ArrayList<CertificateManifest>();
		}
		certificatesList.add(cert);
	}

	public List<KeyGroupManifest> getKeyGroupsList() {
		return keyGroupsList;
	}

	public void addKeyGroup(KeyGroupManifest keyGroup) {
		if (keyGroupsList == null) {
			keyGroupsList = new ArrayList<KeyGroupManifest>();
		}
		keyGroupsList.add(keyGroup);
	}

	/**
	 * A copy with its own lists (the entries, which never change, are shared).
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so without the new lists below the copy and the
		// original would share, and alter, the same lists.
		KeyGroupDBManifestInfo copy = (KeyGroupDBManifestInfo) super.clone();
		// A null list stays null in the copy, keeping the "no entries" reading.
		copy.devicesList = (devicesList == null) ? null : new ArrayList<DeviceManifest>(devicesList);
		copy.keysList = (keysList == null) ? null : new ArrayList<KeyManifest>(keysList);
		copy.certificatesList = (certificatesList == null) ? null : new ArrayList<CertificateManifest>(certificatesList);
		copy.keyGroupsList = (keyGroupsList == null) ? null : new ArrayList<KeyGroupManifest>(keyGroupsList);
		return copy;
	}

	/**
	 * A key in the export: "uuid=..., alias=...".
	 */
	public static class KeyManifest implements Serializable {
		/**
		 * Entries have final fields and no setters, which is why clone can share them between
		 * copies.
		 */
		private static final long serialVersionUID = 1L;
		private final String uuid;
		private final String alias;

		public KeyManifest(String uuid, String alias) {
			this.uuid = uuid;
			this.alias = alias;
		}

		public String getUuid() {
			return uuid;
		}

		public String getAlias() {
			return alias;
		}

		/**
		 * This form goes into the export summary and is parsed back on import, so keep the two in
		 * step. Example: "uuid=a, alias=b".
		 */
		public String toString() {
			return "uuid=" + uuid + ", alias=" + alias;
		}
	}

	/**
	 * A certificate in the export: "uuid=..., alias=...".
	 */
	public static class CertificateManifest implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String uuid;
		private final String alias;

		public CertificateManifest(String uuid, String alias) {
			this.uuid = uuid;
			this.alias = alias;
		}

		public String getUuid() {
			return uuid;
		}

		public String getAlias() {
			return alias;
		}

		public String toString() {
			return "uuid=" + uuid + ", alias=" + alias;
		}
	}

	/**
	 * A device (KMIP client) in the export: "uuid=..., clientName=...".
	 */
	public static class DeviceManifest implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String uuid;
		private final String clientName;

		public DeviceManifest(String uuid, String clientName) {
			this.uuid = uuid;
			this.clientName = clientName;
		}

		public String getUuid() {
			return uuid;
		}

		public String getClientName() {
			return clientName;
		}

		/**
		 * Writes clientName, not alias, so device entries read "uuid=..., clientName=..." and are
		 * told apart from keys by the second label.
		 */
		public String toString() {
			return "uuid=" + uuid + ", clientName=" + clientName;
		}
	}

	/**
	 * A nested key group in the export: "uuid=..., name=...".
	 */
	public static class KeyGroupManifest implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String uuid;
		private final String name;

		public KeyGroupManifest(String uuid, String name) {
			this.uuid = uuid;
			this.name = name;
		}

		public String getUuid() {
			return uuid;
		}

		public String getName() {
			return name;
		}

		/**
		 * Writes name, not alias, so nested groups read "uuid=..., name=...".
		 */
		public String toString() {
			return "uuid=" + uuid + ", name=" + name;
		}
	}
}
