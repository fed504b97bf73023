/*
 * Holds per-message state that the parsers consult: the message's protocol version, a local
 * version, the request flag and the header. setHeader copies the header's version and request flag
 * into their own fields, so it has to run before payload parsing reads them.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;

public class ParsingContext
{
	protected KMIPProtocolVersion version;
	protected KMIPProtocolVersion localVersion;
	protected Boolean isRequest;
	protected Integer batchCount;
	protected KMIPHeader header;
	
	public void setHeader(KMIPHeader aHeader)
	{
		// A null header is ignored, and earlier values are kept.
		if (aHeader != null)
		{
			header = aHeader;
			setVersion(header.getProtocolVersion());
			setIsRequest(header.isRequest());
		}
	}
	
	public void setVersion(KMIPProtocolVersion aVersion)
	{
		version = aVersion;
	}
	
	public void setIsRequest(boolean aIsRequest)
	{
		isRequest = aIsRequest;
	}
	
	public void setLocalVersion(KMIPProtocolVersion aVersion)
	{
		localVersion = aVersion;
	}
	
	/**
	 * Returns an explicitly stored count first, then the header's count, and otherwise null.
	 */
	public Integer getBatchCount()
	{
		if (batchCount != null) {
			return batchCount;
		}

		if (header != null)
		{
			return header.getBatchCount();
		}
		
		return null;
	}
	
	public KMIPProtocolVersion getVersion()
	{
		return version;
	}
	
	public Boolean getIsRequest()
	{
		return isRequest;
	}
	
	public KMIPProtocolVersion getLocalVersion()
	{
		return localVersion;
	}
}
