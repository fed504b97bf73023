package com.ibm.tklm.kmip.adapter;

/**
 * Locate response: the unique identifiers of the located objects.
 */
public class LocateResponse {

	/**
	 * The unique identifiers of the objects located by the LOCATE operation.
	 */
	private String[] uuids;

	/**
	 * The array is stored and returned as is, without copying; null until set.
	 */
	public String[] getUuids() {
		return uuids;
	}

	public void setUuids(String[] uuids) {
		this.uuids = uuids;
	}

}
