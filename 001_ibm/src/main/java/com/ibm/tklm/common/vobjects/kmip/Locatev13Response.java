package com.ibm.tklm.common.vobjects.kmip;

/**
 * The result of a KMIP 1.3 Locate (located items and identifiers) as the service returns it to the KMIP adapter.
 */
public class Locatev13Response {

	/**
	 * Kept as given; nothing here checks it against uuids.length.
	 */
	private Integer locatedItems;
	private String[] uuids;

	public Locatev13Response(Integer locatedItems, String[] uuids) {
		this.locatedItems = locatedItems;
		this.uuids = uuids;
	}

	public Integer getLocatedItems() {
		return this.locatedItems;
	}

	public String[] getUuids() {
		return this.uuids;
	}
}
