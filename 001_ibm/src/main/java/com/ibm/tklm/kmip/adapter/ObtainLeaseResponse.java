/*
 * Result of an obtain-lease call. It holds the object identifier, the lease time as an int and a
 * Long last-changed date that may be null, all fixed in the constructor.
 */
package com.ibm.tklm.kmip.adapter;

public class ObtainLeaseResponse {

	private String uniqueIdentifier;

	private int leaseTime;
	
	private Long lastChangedDate;

	public ObtainLeaseResponse (String aUniqueIdentifier, int aLeaseTime, Long aLastChangedDate )
	{
		uniqueIdentifier = aUniqueIdentifier;
		leaseTime = aLeaseTime;
		lastChangedDate = aLastChangedDate;
	}

	public String getUniqueIdentifier()
	{
		return uniqueIdentifier;
	}

	public int getLeaseTime()
	{
		return leaseTime;
	}

	public Long getLastChangedDate()
	{
		return lastChangedDate;
	}
}
