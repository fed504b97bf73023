/*
 * Holds one audit record for a device: its type name, serial number and wwn, dki, two key aliases,
 * volume serial number, a client certificate uuid, free-text attributes and a timestamp. The
 * dateAfter and dateBefore strings form the search window; they are kept as text and are neither
 * parsed nor compared here. All fields are plain mutable values with getters and setters and no
 * validation.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A device audit record (KMT_DEVAUDIT): which keys a device was served, when, and a search
 * window (dateAfter, dateBefore) when used as a search template.
 */
public class KLMDeviceAudit implements Serializable {

	/**
	 * Fixed stream version, so serialized records deserialize only while it stays the same.
	 */
	private static final long serialVersionUID = 698145021840895152L;

	private String uuid;
	private String deviceTypeName;
	private String serialNumber;
	private String wwn;
	private String dki;
	private String keyAlias1;
	private String keyAlias2;
	private String volumeSerialNumber;
	private String kmipClientCertUUID;
	/**
	 * One free-text string; no structure inside it is parsed here.
	 */
	private String attributes;
	/**
	 * A java.sql.Timestamp, which keeps nanoseconds that a plain Date drops; the getter returns
	 * the same mutable object, not a copy.
	 */
	private Timestamp timeStamp;
	/**
	 * Text with no format check; nothing here compares it with timeStamp or with dateBefore.
	 */
	private String dateAfter;
	private String dateBefore;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}

	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getWwn() {
		return wwn;
	}

	public void setWwn(String wwn) {
		this.wwn = wwn;
	}

	public String getDki() {
		return dki;
	}

	public void setDki(String dki) {
		this.dki = dki;
	}

	public String getKeyAlias1() {
		return keyAlias1;
	}

	public void setKeyAlias1(String keyAlias1) {
		this.keyAlias1 = keyAlias1;
	}

	public String getKeyAlias2() {
		return keyAlias2;
	}

	public void setKeyAlias2(String keyAlias2) {
		this.keyAlias2 = keyAlias2;
	}

	public String getVolumeSerialNumber() {
		return volumeSerialNumber;
	}

	public void setVolumeSerialNumber(String volumeSerialNumber) {
		this.volumeSerialNumber = volumeSerialNumber;
	}

	public String getKmipClientCertUUID() {
		return kmipClientCertUUID;
	}

	public void setKmipClientCertUUID(String kmipClientCertUUID) {
		this.kmipClientCertUUID = kmipClientCertUUID;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public Timestamp getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Timestamp timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getDateAfter() {
		return dateAfter;
	}

	public void setDateAfter(String dateAfter) {
		this.dateAfter = dateAfter;
	}

	public String getDateBefore() {
		return dateBefore;
	}

	public void setDateBefore(String dateBefore) {
		this.dateBefore = dateBefore;
	}

	public String toString() {
		// Every field is printed, the window strings included; null fields appear as "null".
		return "KLMDeviceAudit [" + "uuid=" + uuid + ", "
				+ "deviceTypeName=" + deviceTypeName + ", "
				+ "serialNumber=" + serialNumber + ", "
				+ "wwn=" + wwn + ", "
				+ "dki=" + dki + ", "
				+ "keyAlias1=" + keyAlias1 + ", "
				+ "keyAlias2=" + keyAlias2 + ", "
				+ "volumeSerialNumber=" + volumeSerialNumber + ", "
				+ "kmipClientCertUUID=" + kmipClientCertUUID + ", "
				+ "attributes=" + attributes + ", "
				+ "timeStamp=" + timeStamp + ", "
				+ "dateAfter=" + dateAfter + ", "
				+ "dateBefore=" + dateBefore + "]";
	}
}
