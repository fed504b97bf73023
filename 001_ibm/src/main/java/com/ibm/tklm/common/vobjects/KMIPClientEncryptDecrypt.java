/*
 * Maps one row linking a key and a client by their UUID strings, with two int codes, operation and
 * ivFlag, as a plain bean.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * Row of KMT_KMIP_CLIENT_ENCRYPT_DECRYPT: a KMIP client's encrypt or decrypt use of a key, with
 * the IV flag.
 */
public class KMIPClientEncryptDecrypt implements Serializable {

	private static final long serialVersionUID = 819292342364596313L;

	private String keyUuid;
	private String clientUuid;
	/**
	 * Both codes start at -1 until set; the setters do not check values, so any int is kept.
	 */
	private int operation = -1;
	private int ivFlag = -1;

	public String getKeyUuid() {
		return keyUuid;
	}

	public void setKeyUuid(String keyUuid) {
		this.keyUuid = keyUuid;
	}

	public String getClientUuid() {
		return clientUuid;
	}

	public void setClientUuid(String clientUuid) {
		this.clientUuid = clientUuid;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public int getIvFlag() {
		return ivFlag;
	}

	public void setIvFlag(int ivFlag) {
		this.ivFlag = ivFlag;
	}

	public String toString() {
		return "KMIPClientEncryptDecrypt [" + "keyUuid=" + keyUuid + ", "
				+ "clientUuid=" + clientUuid + ", "
				+ "operation=" + operation + ", "
				+ "ivFlag=" + ivFlag + "]";
	}
}
