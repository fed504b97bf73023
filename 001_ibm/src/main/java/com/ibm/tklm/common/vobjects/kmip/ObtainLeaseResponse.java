package com.ibm.tklm.common.vobjects.kmip;

/**
 * The result of an Obtain Lease: lease time and last change date, in seconds as the service returns it to the KMIP adapter.
 */
public class ObtainLeaseResponse {

	private int leaseSeconds;
	/**
	 * Stored as given; no unit conversion happens in this class.
	 */
	private long lastChangedLong;

	public ObtainLeaseResponse(int leaseSeconds, long lastChangedLong) {
		this.leaseSeconds = leaseSeconds;
		this.lastChangedLong = lastChangedLong;
	}

	public int getLeaseSeconds() {
		return this.leaseSeconds;
	}

	public long getLastChangedLong() {
		return this.lastChangedLong;
	}
}
