package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.server.api.KLMService;

import java.util.Collection;

/**
 * Service contract for archiving. Each operation reports its outcome as a boolean.
 */
public abstract class ArchiveServiceSpi implements KLMService {

	public abstract boolean archiveAll();

	public abstract boolean archiveRetriedKeyCerts();

	/**
	 * Raw Collection: the compiler does not check that the elements are UUIDs.
	 */
	public abstract boolean archiveKeys(Collection keyUUIDs);

	/**
	 * A false return is the only failure signal; nothing here throws a checked exception.
	 */
	public abstract boolean archiveCerts(Collection certUUIDs);

	public abstract boolean archiveAuditData();

	public abstract boolean archiveConfigData();

}
