package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Replication configuration, key rollovers, licenses and pending client certificates. Overloads
 * with instanceId or replid act on one instance; the others act on the default.
 */
public interface ReplicationConfigServiceMBean {

	public static final String ID = "ReplicationConfigServiceMBeanId";

	// Replication Config Settings
	
	public abstract String listReplicationConfig() throws KLMException;
	
	/**
	 * Both take serialized configuration bytes; merge combines them with existing entries,
	 * override replaces them.
	 */
	public abstract Boolean Replicationmerge(byte[] bArray) throws KLMException;

	public abstract Boolean Replicationoverride(byte[] barray) throws KLMException; 
	
	public abstract Boolean updateReplicationConfigEntry(String key,
			Object value) throws KLMException;

	/**
	 * Selects the entry by replication id as well as key within the given instance.
	 */
	public abstract Boolean updateReplicationConfigEntry(Integer replid, String key,
			Object value, String instanceId) throws KLMException; // instance id  
	
	/**
	 * Unlike the other overloads, the third String here is a profile, not an instance ID.
	 */
	public abstract Boolean updateReplicationConfigEntry(String key,
			Object value, String profile) throws KLMException;	
	
	public abstract Object getReplicationConfigEntry(String key)
			throws KLMException;

	public abstract Object getReplicationConfigEntry(String key,
			String instanceId) throws KLMException;

	public abstract Map<String, String> getReplicationConfigEntries()
			throws KLMException;

	public abstract Map<String, String> getReplicationConfigEntries(
			String instanceId) throws KLMException;

	public abstract Boolean deleteReplicationConfigEntry(String key)
			throws KLMException;

	public abstract Boolean deleteReplicationConfigEntry(String key,
				String instanceId) throws KLMException;

	public abstract Boolean deleteReplicationConfigEntry(Integer replid, String key,
			String instanceId) throws KLMException;

	public abstract KLMKeyRollOver getRollOver(String keyId, Date activationDate)
	throws KLMException;

	/**
	 * Raw List; element type is set by the implementation.
	 */
	public abstract List listRollOvers(String keyId)
			throws KLMException; 
			
	public abstract List listRollOvers(String keyId, String interval)
	throws KLMException; 
	
	public abstract void deleteRollOver(KLMKeyRollOver rollOver)
	throws KLMException; 
	
	public abstract void addRollOver(KLMKeyRollOver rollOver)
	throws KLMException; 

	public abstract void importLicense(String fileName)
	throws KLMException;

	public abstract Collection<KLMLicenseInfo> countLicense(String licenseType)
	throws KLMException;

	public abstract Collection<KLMClientCertificate> listPendingClientCertificates(
			String serialNumber) throws KLMException;

	public abstract void acceptPendingClientCert(String vendor, String product)
			throws KLMException;

	public abstract void rejectPendingClientCert(String certUid)
			throws KLMException;

	public abstract X509Certificate fetchClientX509Cert(String certUid)
			throws KLMException;

}
