/*
 * Collects the manifest of one key group for export: its name and id plus lists of device, key,
 * certificate and key group manifest entries. Each list starts null and comes into being either
 * through its setter or on the first call to its add method, which creates an ArrayList. Getters
 * hand back the held list itself, so they return null while nothing was set or added, and a list
 * passed to a setter receives every later add.
 */
package com.ibm.sklm.server.export;

import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo.CertificateManifest;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo.DeviceManifest;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo.KeyGroupManifest;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo.KeyManifest;

import java.util.ArrayList;
import java.util.List;

public class SummaryManifest {
	
	private String keyGroupName;
	private String keyGroupId;
	
	private List<DeviceManifest> devicesList;
	private List<KeyManifest> keysList;
	private List<CertificateManifest> certificatesList;
	private List<KeyGroupManifest> keyGroupsList;
	
	public String getKeyGroupName() {
		return keyGroupName;
	}
	public void setKeyGroupName(String keyGroupName) {
		this.keyGroupName = keyGroupName;
	}
	public String getKeyGroupId() {
		return keyGroupId;
	}
	public void setKeyGroupId(String keyGroupId) {
		this.keyGroupId = keyGroupId;
	}
	public List<DeviceManifest> getDevicesList() {
		return devicesList;
	}
	public void setDevicesList(List<DeviceManifest> devicesList) {
		this.devicesList = devicesList;
	}
	/**
	 * Creating the list on demand means a manifest with no devices keeps a null list rather than
	 * an empty one.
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
	public void setKeysList(List<KeyManifest> keysList) {
		this.keysList = keysList;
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
	public void setCertificatesList(List<CertificateManifest> certificatesList) {
		this.certificatesList = certificatesList;
	}
	public void addCertificate(CertificateManifest cert) {
		if (certificatesList == null) {
			certificatesList = new ArrayList<CertificateManifest>();
		}
		certificatesList.add(cert);
	}
	
    public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	public List<KeyGroupManifest> getKeyGroupsList() {
		return keyGroupsList;
	}
	public void setKeyGroupsList(List<KeyGroupManifest> keyGroupsList) {
		this.keyGroupsList = keyGroupsList;
	}
	/**
	 * Same lazy creation as the other add methods; after setKeyGroupsList the new entry goes into
	 * the caller's list.
	 */
	public void addKeyGroup(KeyGroupManifest keyGroup) {
		if (keyGroupsList == null) {
			keyGroupsList = new ArrayList<KeyGroupManifest>();
		}
		keyGroupsList.add(keyGroup);
	}

}
