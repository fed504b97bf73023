package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMService;
import com.ibm.tklm.server.db.vobjects.ConflictChange;

import java.util.List;

/**
 * Service contract for resolving alias, UUID and name conflicts found during system resource
 * synchronization. The int results are the number of records changed.
 */
public abstract class ConflictResolutionServiceSpi implements KLMService {

	/**
	 * Implementations lowercase both aliases before the change, so callers may pass either case.
	 */
	public abstract int changeCertificateAlias(KLMUserSession userSession, String oldAlias,
			String newAlias) throws KLMException;

	/**
	 * The key gets a new alias from the prefix; the prefix is checked as a key alias prefix first.
	 */
	public abstract int renewKeyAlias(KLMUserSession userSession, String oldAlias,
			String newAliasPrefix) throws KLMException;

	public abstract int renewUUID(KLMUserSession userSession, String resourceType, String oldUUID)
			throws KLMException;

	/**
	 * Only some resource types may be renamed; for the others nothing changes and 0 is returned.
	 */
	public abstract int changeName(KLMUserSession userSession, String resourceType, String oldName,
			String newName) throws KLMException;

	/**
	 * Needs the same permission as the changes.
	 */
	public abstract List<ConflictChange> getChangeHistory(KLMUserSession userSession)
			throws KLMException;

}
