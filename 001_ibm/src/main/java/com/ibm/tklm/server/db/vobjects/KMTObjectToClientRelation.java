/*
 * Serializable holder that relates a client UUID to a KMT object UUID and an int used value.
 */
package com.ibm.tklm.server.db.vobjects;

import java.io.Serializable;

public class KMTObjectToClientRelation implements Serializable {
	private static final long serialVersionUID = 984376524175170054L;

	private String clientUUID;
	private String kmtObjectUUID;
	/**
	 * Remains 0 until setUsed is called.
	 */
	private int used;

	
	public int getUsed() {
		return used;
	}
	public void setUsed(int used) {
		this.used = used;
	}
	public String getClientUUID() {
		return clientUUID;
	}
	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}
	
	public String getKmtObjectUUID() {
		return kmtObjectUUID;
	}
	public void setKmtObjectUUID(String kmtObjectUUID) {
		this.kmtObjectUUID = kmtObjectUUID;
	}

	
}
