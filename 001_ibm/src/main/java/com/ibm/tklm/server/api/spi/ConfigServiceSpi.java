/*
 * Holds no state or code: every member is abstract, so storage, validation and authorization all
 * live in the subclasses. Operations done for a caller take its KLMUserSession first; the five
 * location getters take no session. Configuration entries are addressed by an attribute type
 * together with a device type, and the update and delete operations each come in two overloads,
 * one of which also takes an int version number. Most replication methods have a plain
 * configuration counterpart with the same parameter shape.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMConfigException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMService;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Service contract for the configuration: entries, locations, merge and override, scheduled
 * rollovers, licences and pending client certificates, plus the replication configuration.
 * ConfigServiceImpl and ReplicationConfigServiceImpl both extend it.
 */
public abstract class ConfigServiceSpi implements KLMService {

	/**
	 * Returns the whole configuration as a single String, and declares KLMAuthorizationException
	 * alongside KLMConfigException.
	 */
	public abstract String listConfig(KLMUserSession user)
			throws KLMConfigException, KLMAuthorizationException;

	/**
	 * The location getters return a String and may fail only with KLMConfigException.
	 */
	public abstract String getAuditDataLocation() throws KLMConfigException;

	public abstract String getConfigDataLocation() throws KLMConfigException;

	public abstract String getDriveTableLocation() throws KLMConfigException;

	public abstract String getLogDataLocation() throws KLMConfigException;

	/**
	 * Selects one rollover by its type string and its effective date.
	 */
	public abstract KLMKeyRollOver getRollOver(KLMUserSession user, String rollOverType,
			Date effectiveDate) throws KLMException, KLMAuthorizationException;

	/**
	 * Lists the rollovers of a type; the overload below also narrows by device type name and
	 * declares only KLMException.
	 */
	public abstract List<KLMKeyRollOver> listRollOvers(KLMUserSession user, String type)
			throws KLMException, KLMAuthorizationException;

	public abstract List<KLMKeyRollOver> listRollOvers(KLMUserSession user, String type,
			String deviceTypeName) throws KLMException;

	/**
	 * The other configuration arrives as raw bytes, and the result is reported as a boolean.
	 */
	public abstract boolean merge(KLMUserSession user, byte[] otherConfig)
			throws KLMException, KLMAuthorizationException;

	/**
	 * Takes the same byte-array input as merge, under a different operation name.
	 */
	public abstract boolean override(KLMUserSession user, byte[] otherConfig)
			throws KLMException, KLMAuthorizationException;

	/**
	 * The value is an untyped Object, so an implementation must accept whatever the caller passes
	 * for that attribute.
	 */
	public abstract boolean updateConfig(KLMUserSession user, String attrType, Object attrValue,
			String deviceType) throws KLMException, KLMAuthorizationException;

	/**
	 * Same update with an extra int version number before the attribute type.
	 */
	public abstract boolean updateConfig(KLMUserSession user, int versionNum, String attrType,
			Object attrValue, String deviceType) throws KLMException, KLMAuthorizationException;

	/**
	 * Both reads take the attribute type and device type and return an untyped Object.
	 */
	public abstract Object getAttributeValue(KLMUserSession user, String attrType,
			String deviceType) throws KLMException, KLMAuthorizationException;

	public abstract Object getConfigEntry(KLMUserSession user, String attrType, String deviceType)
			throws KLMException, KLMAuthorizationException;

	/**
	 * All entries of one device type, keyed and valued as Strings.
	 */
	public abstract Map<String, String> getConfigEntries(KLMUserSession user, String deviceType)
			throws KLMException, KLMAuthorizationException;

	/**
	 * Delete by attribute and device type; the next overload adds a version number.
	 */
	public abstract boolean deleteConfigEntry(KLMUserSession user, String attrType,
			String deviceType) throws KLMException, KLMAuthorizationException;

	public abstract boolean deleteConfigEntry(KLMUserSession user, int versionNum, String attrType,
			String deviceType) throws KLMException, KLMAuthorizationException;

	/**
	 * The rollover to remove or add is passed as a whole KLMKeyRollOver value.
	 */
	public abstract void deleteRollOver(KLMUserSession user, KLMKeyRollOver rollOver)
			throws KLMException, KLMAuthorizationException;

	public abstract void addRollOver(KLMUserSession user, KLMKeyRollOver rollOver)
			throws KLMException, KLMAuthorizationException;

	/**
	 * The licence is named by file name rather than passed as content.
	 */
	public abstract void importLicense(KLMUserSession user, String fileName) throws KLMException;

	public abstract Collection<KLMLicenseInfo> countLicense(KLMUserSession user, String deviceGroup)
			throws KLMException;

	/**
	 * Pending client certificates are listed per device group.
	 */
	public abstract Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession user,
			String deviceGroup) throws KLMException;

	/**
	 * Paged form of the listing, taking offset, count, sort column, a filter map, a boolean flag
	 * and a CountHolder.
	 */
	public abstract Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession user,
			String deviceGroup, int offset, int count, String sortCol, Map<String, String> filters,
			boolean needCount, CountHolder cntHolder) throws KLMException;

	/**
	 * A pending certificate is identified by its UUID and accepted under an alias; the next
	 * overload also takes a device type.
	 */
	public abstract void acceptPendingClientCert(KLMUserSession user, String certUUID,
			String certAlias) throws KLMException;

	public abstract void acceptPendingClientCert(KLMUserSession user, String certUUID,
			String certAlias, String deviceType) throws KLMException;

	public abstract void rejectPendingClientCert(KLMUserSession user, String certUUID)
			throws KLMException;

	/**
	 * Returns the pending certificate as a java.security X509Certificate, looked up by UUID.
	 */
	public abstract X509Certificate fetchClientX509Cert(KLMUserSession user, String certUUID)
			throws KLMException;

	/**
	 * From here the replication configuration has its own location, listing, merge, override,
	 * update, read and delete methods.
	 */
	public abstract String getReplicationConfigDataLocation() throws KLMException;

	public abstract String listReplicationConfig(KLMUserSession user) throws KLMException;

	/**
	 * Takes the other replication configuration as bytes, like merge does for the plain
	 * configuration.
	 */
	public abstract boolean Replicationmerge(KLMUserSession user, byte[] otherReplicationConfig)
			throws KLMException;

	public abstract boolean Replicationoverride(KLMUserSession user, byte[] otherReplicationConfig)
			throws KLMException;

	/**
	 * Plural parameter names, but a single String and a single Object, as in updateConfig.
	 */
	public abstract boolean updateReplicationConfig(KLMUserSession user, String attrTypes,
			Object attrValues, String deviceType) throws KLMException;

	public abstract boolean updateReplicationConfig(KLMUserSession user, int version,
			String attrTypes, Object attrValues, String deviceType) throws KLMException;

	public abstract Object getReplicationConfigEntry(KLMUserSession user, String attrType,
			String deviceType) throws KLMException;

	public abstract Map<String, String> getReplicationConfigEntries(KLMUserSession user,
			String deviceType) throws KLMException;

	public abstract boolean deleteReplicationConfigEntry(KLMUserSession user, String attrType,
			String deviceType) throws KLMException;

	public abstract boolean deleteReplicationConfigEntry(KLMUserSession user, int versionNum,
			String attrType, String deviceType) throws KLMException;

}
