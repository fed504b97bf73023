/*
 * Groups KMTObject entries under one client uuid and one object uuid, as a bean whose list only
 * grows.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The objects of one KMIP client.
 */
public class KMTObjectToClient implements Serializable {

	private static final long serialVersionUID = 432590056794603862L;

	private String client_uuid;
	private String object_uuid;
	/**
	 * Starts empty and is never null; adding keeps insertion order and accepts duplicates and null
	 * entries.
	 */
	private List<KMTObject> allObjectsToAClient = new ArrayList<KMTObject>();

	public void addObjectToClientObjectsList(KMTObject object) {
		allObjectsToAClient.add(object);
	}

	public String getClient_uuid() {
		return client_uuid;
	}

	public void setClient_uuid(String client_uuid) {
		this.client_uuid = client_uuid;
	}

	public String getObject_uuid() {
		return object_uuid;
	}

	public void setObject_uuid(String object_uuid) {
		this.object_uuid = object_uuid;
	}

	/**
	 * Returns the live list, not a copy, so changes a caller makes to it alter this holder.
	 */
	public List<KMTObject> getAllObjectsToAClient() {
		return allObjectsToAClient;
	}

	public String toString() {
		return "KMTObjectToClient [" + "client_uuid=" + client_uuid + ", "
				+ "object_uuid=" + object_uuid + ", "
				+ "allObjectsToAClient=" + allObjectsToAClient + "]";
	}
}
