package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.ConflictResolutionServiceSpi;
import com.ibm.tklm.server.db.vobjects.ConflictChange;

import java.util.List;

/**
 * Thin facade over ConflictResolutionServiceSpi. Every method forwards its arguments unchanged and
 * adds no checks, so validation, authorization and the returned update count all come from the
 * spi.
 */
public class ConflictResolutionService implements KLMService {

	/**
	 * Set once in the constructor and never reassigned, so every call on an instance goes to the
	 * same implementation.
	 */
	private ConflictResolutionServiceSpi spi;
	
	public ConflictResolutionService(ConflictResolutionServiceSpi spi)
	{
		this.spi = spi;
	}
	
	/**
	 * Changes Certificate Alias for a certificate when there is an alias conflict during system resource synchronization. 
	 * 
	 * @param userSession user session on which command is executed
	 * @param oldAlias old certificate alias
	 * @param newAlias new certificate alias 
	 * @return count of number of certificates updated. Only 1 should be expected on success.
	 * @throws KLMException
	 */
	public int changeCertificateAlias(KLMUserSession userSession, String oldAlias, String newAlias) throws KLMException
	{
		// The spi's count is returned as-is. A caller should treat any value other than 1 as a
		// failed or ambiguous rename.
		return spi.changeCertificateAlias(userSession, oldAlias, newAlias);
	}

	/**
	 * renew Key Alias when there is an alias conflict during system resource synchronization.
	 *
	 * @param userSession user session on which command is executed
	 * @param oldAlias old alias prefix
	 * @param newAliasPrefix new Key Alias's Prefix 
	 * @return count of number of Key Aliases updated. Only 1 should be expected on success.
	 * @throws KLMException
	 */
	public int renewKeyAlias(KLMUserSession userSession, String oldAlias, String newAliasPrefix) throws KLMException
	{
		// Only a prefix is passed for the new alias. This class neither builds nor checks the
		// final alias.
		return spi.renewKeyAlias(userSession, oldAlias, newAliasPrefix);
	}

	
	/**
	 * renew UUID when there is an UUID conflict during system resource synchronization.
	 *
	 * @param userSession user session on which command is executed
	 * @param resourceType Resource Type for example 'Device'
	 * @param oldUUID Old UUID
	 * @return count of number of Key Aliases updated. Only 1 should be expected on success.
	 * @throws KLMException
	 */
	public int renewUUID(KLMUserSession userSession, String resourceType, String oldUUID) throws KLMException
	{
		// No replacement UUID is supplied here, so the new value for oldUUID is produced by the
		// spi for the given resourceType.
		return spi.renewUUID(userSession, resourceType, oldUUID);
	}


	/**
	 * changed Name when there is an Name conflict during system resource synchronization.
	 *
	 * @param userSession user session on which command is executed
	 * @param resourceType Resource Type for example 'Tenant', 'Device'. 'Device Group'
	 * @param oldName Old Name.
	 * @param newName New Name.
	 * @return count of number of Key Aliases updated. Only 1 should be expected on success.
	 * @throws KLMException
	 */
	public int changeName(KLMUserSession userSession, String resourceType, String oldName, String newName) throws KLMException
	{
		return spi.changeName(userSession, resourceType, oldName, newName);
	}


	/**
	 * get changed resource History when there is an Name conflict during system resource synchronization.
	 *
	 * @param userSession user session on which command is executed
	 * @return List of matched conflict history 
	 * @throws KLMException
	 */
	public List<ConflictChange> getChangeHistory(KLMUserSession userSession) throws KLMException
	{
		// Only the session is passed, so any scoping of the returned history is decided by the
		// spi.
		return spi.getChangeHistory(userSession);
	}
}
