/*
 * Exposes replication configuration, key rollover, license and pending client-certificate
 * operations as a WebSphere runtime MBean. The constructor fetches a ReplicationConfigService from
 * ServiceFactory, and each forwarding method passes null as the first argument and then its own
 * arguments. Overloads without a device group pass null in the group position, so they call the
 * same service methods as the overloads that take a group. Replicationmerge and
 * Replicationoverride call no service at all.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.ReplicationConfigService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.mbeans.ReplicationConfigServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReplicationConfigServiceMBeanImpl extends RuntimeCollaborator implements ReplicationConfigServiceMBean {

	/**
	 * Set once in the constructor and read by every method except Replicationmerge and
	 * Replicationoverride.
	 */
	private ReplicationConfigService ReplicationconfigService = null;

	public ReplicationConfigServiceMBeanImpl() throws KLMException {

		ReplicationconfigService = ServiceFactory.getReplicationConfigService();
	}

	public String listReplicationConfig() throws KLMException {
		return ReplicationconfigService.listReplicationConfig(null);
	}

	/**
	 * Ignores the byte array and returns false without calling the service; Replicationoverride
	 * below does the same.
	 */
	public Boolean Replicationmerge(byte[] arrayInputStream) throws KLMException {
		return false;
	}

	public Boolean Replicationoverride(byte[] arrayInputStream) throws KLMException {
		return false;
	}

	public Boolean updateReplicationConfigEntry(String attrType, Object attrVal) throws KLMException {
		// With null passed as the device group, this gives the same service call as the
		// three-argument overload further down with a null group.
		return ReplicationconfigService.updateReplicationConfig(null, attrType, attrVal, null);
	}

	public Object getReplicationConfigEntry(String attrType) throws KLMException {
		// Like the update above, the group-less get, get-all and delete calls fill the device
		// group slot with null.
		return ReplicationconfigService.getReplicationConfigEntry(null, attrType, null);
	}

	public Map<String, String> getReplicationConfigEntries() throws KLMException {
		return ReplicationconfigService.getReplicationConfigEntries(null, null);
	}

	public Boolean deleteReplicationConfigEntry(String attrType) throws KLMException {
		return ReplicationconfigService.deleteReplicationConfigEntry(null, attrType, null);
	}

	/**
	 * Looks up one rollover by type and effective date; no device group is passed.
	 */
	public KLMKeyRollOver getRollOver(String type, Date effectiveDate) throws KLMException {
		return ReplicationconfigService.getRollOver(null, type, effectiveDate);
	}

	public List<KLMKeyRollOver> listRollOvers(String deviceGroup) throws KLMException {
		// The cast gives the null the static type KLMUserSession, which fixes the two-argument
		// service overload that is called.
		return ReplicationconfigService.listRollOvers((KLMUserSession) null, deviceGroup);
	}

	public List<KLMKeyRollOver> listRollOvers(String type, String deviceGroup) throws KLMException {
		return ReplicationconfigService.listRollOvers(null, type, deviceGroup);
	}

	public void deleteRollOver(KLMKeyRollOver rollOver) throws KLMException {
		ReplicationconfigService.deleteRollOver(null, rollOver);
	}

	public void addRollOver(KLMKeyRollOver rollOver) throws KLMException {
		ReplicationconfigService.addRollOver(null, rollOver);
	}

	public Boolean updateReplicationConfigEntry(String attrType, Object attrValue, String deviceGroup)
			throws KLMException {
		return ReplicationconfigService.updateReplicationConfig(null, attrType, attrValue, deviceGroup);
	}

	/**
	 * This overload also forwards the version number before the attribute type.
	 */
	public Boolean updateReplicationConfigEntry(Integer versionNum, String attrType, Object attrValue, String deviceGroup)
			throws KLMException {
		// Unlike the other update overloads, this one reaches the service's five-argument
		// updateReplicationConfig.
		return ReplicationconfigService.updateReplicationConfig(null, versionNum, attrType, attrValue, deviceGroup);
	}

	public Object getReplicationConfigEntry(String attrType, String deviceGroup) throws KLMException {
		return ReplicationconfigService.getReplicationConfigEntry(null, attrType, deviceGroup);
	}

	public Map<String, String> getReplicationConfigEntries(String deviceGroup) throws KLMException {
		return ReplicationconfigService.getReplicationConfigEntries(null, deviceGroup);
	}

	public Boolean deleteReplicationConfigEntry(String attrType, String deviceGroup) throws KLMException {
		return ReplicationconfigService.deleteReplicationConfigEntry(null, attrType, deviceGroup);
	}

	public Boolean deleteReplicationConfigEntry(Integer versionNum, String attrType, String deviceGroup)
			throws KLMException {
		// Versioned delete, matching the versioned update overload above: the version number comes
		// before the attribute type.
		return ReplicationconfigService.deleteReplicationConfigEntry(null, versionNum, attrType, deviceGroup);
	}

	public void importLicense(String absolutePath) throws KLMException {
		// The path string goes to the service as is; this MBean does no check on the file.
		ReplicationconfigService.importLicense(null, absolutePath);
	}

	/**
	 * Returns the license records the service reports for the given device group.
	 */
	public Collection<KLMLicenseInfo> countLicense(String deviceGroup) throws KLMException {
		return ReplicationconfigService.countLicense(null, deviceGroup);
	}

	public Collection<KLMClientCertificate> listPendingClientCertificates(String deviceGroup)
			throws KLMException {
		return ReplicationconfigService.listPendingClientCertificates(null, deviceGroup);
	}

	/**
	 * A pending client certificate is accepted by UUID together with an alias, while rejection
	 * needs only the UUID.
	 */
	public void acceptPendingClientCert(String certUUID, String certAlias) throws KLMException {
		ReplicationconfigService.acceptPendingClientCert(null, certUUID, certAlias);
	}

	public void rejectPendingClientCert(String certUUID) throws KLMException {
		ReplicationconfigService.rejectPendingClientCert(null, certUUID);
	}

	public X509Certificate fetchClientX509Cert(String certUUID) throws KLMException {
		// Returns the X509Certificate the service fetches for the certificate UUID.
		return ReplicationconfigService.fetchClientX509Cert(null, certUUID);
	}
}
