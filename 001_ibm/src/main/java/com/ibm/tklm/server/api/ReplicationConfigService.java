package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.ConfigServiceSpi;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Thin facade over ConfigServiceSpi in which every method forwards to the provider unchanged, so
 * return values, null handling and exceptions come from the provider alone. Instances are built by
 * ReplicationServiceFactory.
 */
public class ReplicationConfigService implements KLMService {

	private ConfigServiceSpi spi;

	/**
	 * Package-private so that only code in this package, such as the factory, can wrap a provider.
	 * The provider is stored as given and is not checked for null.
	 */
	ReplicationConfigService(ConfigServiceSpi spi) {
		this.spi = spi;
	}

	public String listReplicationConfig(KLMUserSession user) throws KLMException{
		return spi.listReplicationConfig(user);
	}

	/**
	 * Forwards the raw bytes of another replication configuration to the provider, which does the
	 * merge. The method names are kept as the provider declares them.
	 */
	public boolean Replicationmerge(KLMUserSession user, byte[] otherReplicationConfig) throws KLMException{
		return spi.Replicationmerge(user, otherReplicationConfig);	
	}

	/**
	 * Same input as Replicationmerge, but the provider is given the override operation instead of
	 * the merge.
	 */
	public boolean Replicationoverride(KLMUserSession user, byte[] otherReplicationConfig) throws KLMException{
		return spi.Replicationoverride(user, otherReplicationConfig);	
	}
	
	 /**
	   * Update a replication configuration entry. The version is automatically tied to the groupId.
	   * If an attribute with the same attrType is already present it will be updated otherwise it will be created.
	   * 
	   */
	public boolean updateReplicationConfig(KLMUserSession user, String attrType, Object attrValue, String deviceType) throws KLMException {
		// The provider ties the version to the groupId, so callers that need a specific version
		// use the overload that takes versionNum.
		return spi.updateReplicationConfig(user, attrType, attrValue, deviceType);
	}

	/**
	   * Update a replication configuration entry. The version is explicitly stated in the call.
	   * If an attribute with the same attrType is already present it will be updated otherwise it will be created.
	   * 
	   */
	public boolean updateReplicationConfig(KLMUserSession user, int versionNum, String attrType, Object attrValue, String deviceType) throws KLMException {
		// The version is passed explicitly here, unlike the overload above.
		return spi.updateReplicationConfig(user, versionNum, attrType, attrValue, deviceType);
	}
	
	 /**
	   * Gets a replication configuration entry. The version is automatically tied to the groupId.
	   * 
	   */
	public Object getReplicationConfigEntry(KLMUserSession user, String attrType, String deviceType) throws KLMException {
		// Returns Object because the entry's type depends on the attribute; callers cast it
		// according to attrType.
		return spi.getReplicationConfigEntry(user, attrType, deviceType);
		
	}
	
	 /**
	   * Gets all the replication configuration entries for a given device type.
	   * 
	   */
	public Map<String, String> getReplicationConfigEntries(KLMUserSession user, String deviceType) throws KLMException {
		// Returns a map of String to String for the given device type, as built by the provider.
		return spi.getReplicationConfigEntries(user, deviceType);
	}

	 /**
	   * Delete a replication configuration entry.
	   */
	public boolean deleteReplicationConfigEntry(KLMUserSession user, String attrType, String deviceType) throws KLMException {
		// Deletes in the version the provider ties to the groupId.
		return spi.deleteReplicationConfigEntry(user, attrType, deviceType);
	}

	 /**
	   * Delete a replication configuration entry, version is explicitly stated.
	   */
	public boolean deleteReplicationConfigEntry(KLMUserSession user, int versionNum, String attrType, String deviceType) throws KLMException {
		// Deletes in the version named by versionNum.
		return spi.deleteReplicationConfigEntry(user, versionNum, attrType, deviceType);
	}

	/**
	 * get a roll over record by selection criterias (server)
	 * @param type
	 * @param effectiveDate
	 * @return
	 */
	public KLMKeyRollOver getRollOver(KLMUserSession user, String type, Date effectiveDate)  throws KLMException
	{
		// Forwards the lookup by type and effective date; whether a missing record comes back as
		// null or as an exception is up to the provider.
		return spi.getRollOver(user, type, effectiveDate);
	}
	
	/**
	 * list all roll overs by selection criterias (server)
	 * @param type
	 * @return
	 */
	public List<KLMKeyRollOver> listRollOvers(KLMUserSession user, String type) throws KLMException
	{
		// Lists roll-overs for a type without filtering by device type.
		return spi.listRollOvers(user, type);
	}
	
	/**
	 * Narrows the listing to one device type name.
	 */
	public List<KLMKeyRollOver> listRollOvers(KLMUserSession user, String type, String deviceTypeName) throws KLMException {
    	return spi.listRollOvers(user, type, deviceTypeName);
    }

	/*************************************************************************************
	 * Delete entire roll over (all for a server or for a device type.)
	 * @param rollOver
	 */
	public void deleteRollOver(KLMUserSession user, KLMKeyRollOver rollOver)  throws KLMException
	{
		// Forwards the delete; the trailing return has no effect.
		spi.deleteRollOver(user, rollOver);
		return ;
	}

	/****************************************************************************************
	 * add a roll over record to server
	 * @param rollOver
	 */
	public void addRollOver(KLMUserSession user, KLMKeyRollOver rollOver)  throws KLMException
	{
		// Forwards the add; the trailing return has no effect.
		spi.addRollOver(user, rollOver);
		return ;
	}
	
	/**
	 * Only the file name is passed; the provider reads the license file.
	 */
	public void importLicense(KLMUserSession user, String fileName) throws KLMException {
        spi.importLicense(user, fileName);
    }
	
	 /**
	  * Returns license information for the given device group.
	  */
	 public Collection<KLMLicenseInfo> countLicense(KLMUserSession user, String deviceGroup)  throws KLMException {
		 return spi.countLicense(user, deviceGroup);
	 }
	 
	 /**
	  * Client certificates awaiting acceptance or rejection, scoped to a device group.
	  */
	 public Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession user, String deviceGroup)  throws KLMException {
		 return spi.listPendingClientCertificates(user, deviceGroup);
	 }
	 
	 /**
	  * A pending certificate is identified by its UUID and is given certAlias when accepted.
	  */
	 public void acceptPendingClientCert(KLMUserSession user, String certUUID, String certAlias) throws KLMException {
		 spi.acceptPendingClientCert(user, certUUID, certAlias);		 
	 }

	 public void rejectPendingClientCert(KLMUserSession user, String certUUID)  throws KLMException {
		 spi.rejectPendingClientCert(user, certUUID);
	 }

	/**
	 * Fetches the X.509 form of the client certificate with the given UUID.
	 */
	public X509Certificate fetchClientX509Cert(KLMUserSession user, String certUUID)  throws KLMException {
		return spi.fetchClientX509Cert(user, certUUID);
	}
}
