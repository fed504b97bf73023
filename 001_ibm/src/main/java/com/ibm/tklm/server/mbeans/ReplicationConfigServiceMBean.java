/*
 * Declares the operations of the replication configuration bean that MBeansServlet activates under
 * ID. Config entries are addressed either by a single key or by an attribute type within a device
 * group, in some cases also by version number. Most changes report their outcome as a Boolean, and
 * every operation reports failure as KLMException.
 */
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
 * with a device group act on that group; the others pass no group.
 */
public interface ReplicationConfigServiceMBean {

	/**
	 * Must equal the bean name plus "Id", because that is the ID MBeansServlet looks up for this
	 * bean.
	 */
	public static final String ID = "ReplicationConfigServiceMBeanId";

	// Replication Config Settings
	
	public abstract String listReplicationConfig() throws KLMException;
	
	/**
	 * Both merge and override take the incoming configuration as a raw byte array, and the
	 * interface leaves its format to the implementation.
	 */
	public abstract Boolean Replicationmerge(byte[] bArray) throws KLMException;

	public abstract Boolean Replicationoverride(byte[] barray) throws KLMException; 
	
	/**
	 * This is the key-addressed form; the overloads that follow address an entry by attribute type
	 * and device group instead.
	 */
	public abstract Boolean updateReplicationConfigEntry(String key,
			Object value) throws KLMException;

	/**
	 * Selects the entry by version number as well as attribute type within the given device group.
	 */
	public abstract Boolean updateReplicationConfigEntry(Integer versionNum, String attrType,
			Object attrValue, String deviceGroup) throws KLMException;
	
	/**
	 * Same as the overload above, without the version number.
	 */
	public abstract Boolean updateReplicationConfigEntry(String attrType,
			Object attrValue, String deviceGroup) throws KLMException;	
	
	public abstract Object getReplicationConfigEntry(String key)
			throws KLMException;

	public abstract Object getReplicationConfigEntry(String attrType,
			String deviceGroup) throws KLMException;

	/**
	 * Whole sets of entries come back as a string-to-string map, while single-entry reads and
	 * updates use Object values.
	 */
	public abstract Map<String, String> getReplicationConfigEntries()
			throws KLMException;

	public abstract Map<String, String> getReplicationConfigEntries(
			String deviceGroup) throws KLMException;

	public abstract Boolean deleteReplicationConfigEntry(String key)
			throws KLMException;

	public abstract Boolean deleteReplicationConfigEntry(String attrType,
				String deviceGroup) throws KLMException;

	public abstract Boolean deleteReplicationConfigEntry(Integer versionNum, String attrType,
			String deviceGroup) throws KLMException;

	/**
	 * Looks up one rollover by its type and effective date.
	 */
	public abstract KLMKeyRollOver getRollOver(String type, Date effectiveDate)
	throws KLMException;

	/**
	 * Returns a raw List, so callers must cast each element themselves; the second overload also
	 * filters by type.
	 */
	public abstract List listRollOvers(String deviceGroup)
			throws KLMException; 
			
	public abstract List listRollOvers(String type, String deviceGroup)
	throws KLMException; 
	
	public abstract void deleteRollOver(KLMKeyRollOver rollOver)
	throws KLMException; 
	
	public abstract void addRollOver(KLMKeyRollOver rollOver)
	throws KLMException; 

	public abstract void importLicense(String fileName)
	throws KLMException;

	public abstract Collection<KLMLicenseInfo> countLicense(String licenseType)
	throws KLMException;

	/**
	 * Pending client certificates are listed per device group. Accepting one needs its UUID and an
	 * alias, rejecting it only the UUID.
	 */
	public abstract Collection<KLMClientCertificate> listPendingClientCertificates(
			String deviceGroup) throws KLMException;

	public abstract void acceptPendingClientCert(String certUUID, String certAlias)
			throws KLMException;

	public abstract void rejectPendingClientCert(String certUUID)
			throws KLMException;

	public abstract X509Certificate fetchClientX509Cert(String certUUID)
			throws KLMException;

}
