/*
 * Carries one client's record: uuid, name and type, host and port, a device type id, declared
 * capabilities, mechanisms and crypto usage, contact details and five free-text fields. It is a
 * plain mutable bean whose getters and setters read and write fields directly with no validation.
 * Int fields start at -1 to mark not set, since an int cannot be null, while string fields start
 * null. toString prints every field, the contact details included.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * A KMIP client (KMT_CLIENT).
 */
public class KLMClient implements Serializable {

	/**
	 * Fixed stream version, so serialized instances deserialize only while it stays the same.
	 */
	private static final long serialVersionUID = 722708123276909338L;

	/**
	 * The only type constant defined here; setType does not check against it.
	 */
	public static final int TYPE_CLIENT = 1;

	private String uuid;
	private String name;
	/**
	 * -1 until set; setType accepts any int, including values other than TYPE_CLIENT.
	 */
	private int type = -1;
	private String host;
	/**
	 * -1 until set; there is no range check, so values outside 0 to 65535 are stored as given.
	 */
	private int port = -1;
	/**
	 * An int, -1 until set; it is neither looked up nor validated here.
	 */
	private int deviceTypeUUID = -1;
	/**
	 * These three are single strings each; nothing here parses or splits them.
	 */
	private String capabilities;
	private String mechanisms;
	private String cryptoUsage;
	private String information;
	/**
	 * The four contact fields are stored and printed as given, with no format check on the e-mail
	 * or phone text.
	 */
	private String primaryEMail;
	private String primaryPhone;
	private String backupEMail;
	private String backupPhone;
	/**
	 * The five numbered fields are free-form and handled identically: stored, returned and printed
	 * as given.
	 */
	private String additionalInfo1;
	private String additionalInfo2;
	private String additionalInfo3;
	private String additionalInfo4;
	private String additionalInfo5;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getDeviceTypeUUID() {
		return deviceTypeUUID;
	}

	public void setDeviceTypeUUID(int deviceTypeUUID) {
		this.deviceTypeUUID = deviceTypeUUID;
	}

	public String getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public String getMechanisms() {
		return mechanisms;
	}

	public void setMechanisms(String mechanisms) {
		this.mechanisms = mechanisms;
	}

	public String getCryptoUsage() {
		return cryptoUsage;
	}

	public void setCryptoUsage(String cryptoUsage) {
		this.cryptoUsage = cryptoUsage;
	}

	public String getInformation() {
		return information;
	}

	public void setInformation(String information) {
		this.information = information;
	}

	public String getPrimaryEMail() {
		return primaryEMail;
	}

	public void setPrimaryEMail(String primaryEMail) {
		this.primaryEMail = primaryEMail;
	}

	public String getPrimaryPhone() {
		return primaryPhone;
	}

	public void setPrimaryPhone(String primaryPhone) {
		this.primaryPhone = primaryPhone;
	}

	public String getBackupEMail() {
		return backupEMail;
	}

	public void setBackupEMail(String backupEMail) {
		this.backupEMail = backupEMail;
	}

	public String getBackupPhone() {
		return backupPhone;
	}

	public void setBackupPhone(String backupPhone) {
		this.backupPhone = backupPhone;
	}

	public String getAdditionalInfo1() {
		return additionalInfo1;
	}

	public void setAdditionalInfo1(String additionalInfo1) {
		this.additionalInfo1 = additionalInfo1;
	}

	public String getAdditionalInfo2() {
		return additionalInfo2;
	}

	public void setAdditionalInfo2(String additionalInfo2) {
		this.additionalInfo2 = additionalInfo2;
	}

	public String getAdditionalInfo3() {
		return additionalInfo3;
	}

	public void setAdditionalInfo3(String additionalInfo3) {
		this.additionalInfo3 = additionalInfo3;
	}

	public String getAdditionalInfo4() {
		return additionalInfo4;
	}

	public void setAdditionalInfo4(String additionalInfo4) {
		this.additionalInfo4 = additionalInfo4;
	}

	public String getAdditionalInfo5() {
		return additionalInfo5;
	}

	public void setAdditionalInfo5(String additionalInfo5) {
		this.additionalInfo5 = additionalInfo5;
	}

	public String toString() {
		// Null fields print as "null", and -1 in type, port or deviceTypeUUID shows a value that
		// was never set.
		return "KLMClient [" + "uuid=" + uuid + ", "
				+ "name=" + name + ", "
				+ "type=" + type + ", "
				+ "host=" + host + ", "
				+ "port=" + port + ", "
				+ "deviceTypeUUID=" + deviceTypeUUID + ", "
				+ "capabilities=" + capabilities + ", "
				+ "mechanisms=" + mechanisms + ", "
				+ "cryptoUsage=" + cryptoUsage + ", "
				+ "information=" + information + ", "
				+ "primaryEMail=" + primaryEMail + ", "
				+ "primaryPhone=" + primaryPhone + ", "
				+ "backupEMail=" + backupEMail + ", "
				+ "backupPhone=" + backupPhone + ", "
				+ "additionalInfo1=" + additionalInfo1 + ", "
				+ "additionalInfo2=" + additionalInfo2 + ", "
				+ "additionalInfo3=" + additionalInfo3 + ", "
				+ "additionalInfo4=" + additionalInfo4 + ", "
				+ "additionalInfo5=" + additionalInfo5 + "]";
	}
}
