package com.ibm.tklm.server.db.ejb;

import com.ibm.sklm.server.export.ImportConflicts;
import com.ibm.sklm.server.export.SummaryManifest;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.common.vobjects.AliasHandle;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KMTExportKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroupMember;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.common.vobjects.KMTObjectToClient;
import com.ibm.tklm.common.vobjects.KMTObjectTypeEnum;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.vobjects.TklmStoreStatus;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.vobjects.ConflictChange;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;
import com.ibm.tklm.server.db.vobjects.KMTObjectToClientRelation;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;
import com.ibm.websphere.scheduler.TaskStatus;

import java.security.Key;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBLocalObject;

/**
 * Local EJB view of the data store, so callers must run in the same JVM as the bean, and arguments
 * and results are passed by reference rather than copied as with a remote view. Any change to an
 * object passed in or returned here is seen by both sides.
 */
public interface DataStoreLocal extends EJBLocalObject {
	public String createGroup(KLMGroup grp) throws TklmDataStoreException;

	public Collection<Object> deleteGroup(String grpName) throws TklmDataStoreException;

	public void updateGroup(String grpName, KLMGroup grp) throws TklmDataStoreException;

	public void addGroupMembers(Collection<String> memberUUIDs, String grpName, int type) throws TklmDataStoreException;

	public List<KLMKey> searchKeysInGroup(String pattern1, String pattern2, int searchType) throws TklmDataStoreException;

	/**
	 * Unlike the shorter overload, this one takes a result limit, a latent-query flag and a
	 * CountHolder for a count alongside the list. The returned list and the holder are separate
	 * outputs, so callers must read both.
	 */
	public List<KLMKey> searchKeysInGroup(String pattern1, String pattern2, int searchType, int limit, boolean isLatentQuery, CountHolder holder)
			throws TklmDataStoreException;

	public Boolean isOneKeyInNonCompromisedState(String grpName, int type) throws TklmDataStoreException;

	public void removeGroupMembers(Collection<String> memberUUIDs, String grpName, int type) throws TklmDataStoreException;

	public String createTemplateMeta(KLMTemplate template) throws TklmDataStoreException;

	public void updateTemplateMeta(KLMTemplate template) throws TklmDataStoreException;

	public KLMTemplate[] searchTemplateMeta(String templateName, String alias) throws TklmDataStoreException;

	public TklmTemplate searchTemplateMetaByName(String templateName) throws TklmDataStoreException;

	public void updateKeyStoreMeta(String alias, KLMKeyStore keyStore) throws TklmDataStoreException;

	public void deleteKeyStoreMeta(String alias) throws TklmDataStoreException;

	public KLMKeyStore[] searchAllKeyStoreMeta() throws TklmDataStoreException;

	public KLMCertificate lookupCertificateByAlias(String alias, String keyStoreName) throws TklmDataStoreException;

	public void updateCertificateMeta(String alias, KLMCertificate certificate) throws TklmDataStoreException;

	/**
	 * This method declares no checked exception, so a failure here can only reach the caller as an
	 * unchecked exception or through the returned status array.
	 */
	public TklmStoreStatus[] updateCertificatesMeta(KLMCertificate request, KLMCertificate certificates);

	public void deleteCertificateMeta(String alias) throws TklmDataStoreException;

	public void deleteCertificateMeta(String alias, String keyStoreName) throws TklmDataStoreException;

	public KLMCertificate[] searchCertChainMeta(KLMKey key) throws TklmDataStoreException;

	public KLMCertificate[] searchCertChainMeta(String alias) throws TklmDataStoreException;

	public KLMCertificate[] searchCertificates(String alias) throws TklmDataStoreException;

	public KLMCertificate searchCertificateMeta(String alias, KLMKeyStore keyStore) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate query) throws TklmDataStoreException;

	public Collection<KLMKey> searchKeysMeta(KLMKey keyFilter) throws TklmDataStoreException;

	public KLMKey[] lookupKeyByAlias(String alias, String keyStoreName) throws TklmDataStoreException;

	public void deleteKeyMeta(String uuid) throws TklmDataStoreException;

	/**
	 * Three deleteKeyMeta overloads differ only in their second parameter, a boolean or a String.
	 * A literal null second argument fails to compile as ambiguous, so callers must cast it to
	 * pick one.
	 */
	public void deleteKeyMeta(String uuid, boolean keywrap) throws TklmDataStoreException;

	public void deleteKeyMeta(String uuid, String keyStoreName) throws TklmDataStoreException;

	public String createKeyStoreMeta(KLMKeyStore ks) throws TklmDataStoreException;

	public KLMKeyStore getKeyStoreMeta(String keyStore) throws TklmDataStoreException;

	public KLMKeyStore lookupKeyStore(String keyStoreName) throws TklmDataStoreException;

	public void updateKeyMeta(String uuid, KLMKey keyObj) throws TklmDataStoreException;

	public Collection<KLMKey> searchKeysInKeyStore(String alias, String keyStoreName, int state) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertsInKeyStore(String alias, String keyStoreName, int state) throws TklmDataStoreException;

	public void deleteDevice(String name) throws TklmDataStoreException;

	public KLMDevice lookupDevice(String serialNumber, boolean lookIfDeleted) throws TklmDataStoreException;

	public KLMDeviceAudit lookupDeviceAuditMeta(String auditId) throws TklmDataStoreException;

	public void updateDeviceMeta(String name, KLMDevice device) throws TklmDataStoreException;

	public String createDeviceAuditMeta(KLMDeviceAudit deviceAudit) throws TklmDataStoreException;

	public void deleteDeviceAuditMeta(String id) throws TklmDataStoreException;

	public Collection<KLMDeviceAudit> searchDeviceAuditMeta(KLMDeviceAudit deviceAudit) throws TklmDataStoreException;

	/**
	 * An Integer index and an int limit with an int offset select different overloads. Autoboxing
	 * an int does not reach the Integer version when the two-int version fits better.
	 */
	public Collection<KLMDeviceAudit> searchDeviceAuditMeta(KLMDeviceAudit deviceAudit, Integer index) throws TklmDataStoreException;

	public Collection<KLMDeviceAudit> searchDeviceAuditMeta(KLMDeviceAudit deviceAudit, int limit, int offset) throws TklmDataStoreException;

	public String createDeviceMeta(KLMDevice device) throws TklmDataStoreException;

	public Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(String serialnumber) throws TklmDataStoreException;

	public String getLastKeyAlias(String bankId) throws TklmDataStoreException;

	public Collection<KLMDevice> searchAllDevices() throws TklmDataStoreException;

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice device) throws TklmDataStoreException;

	public Collection<KLMGroup> searchGroups(KLMGroup group, boolean getMembers) throws TklmDataStoreException;

	public Collection<String> findGroupMembers(String name) throws TklmDataStoreException;

	public KLMGroup lookupGroup(String groupName) throws TklmDataStoreException;

	/**
	 * States and key types are passed as arrays, so an empty array and null are distinct inputs to
	 * the implementation.
	 */
	public int getKeyCountInKeyStore(String filter, String bankid, int[] states, String[] keyTypes) throws TklmDataStoreException;

	public int getKeyCountInGroup(String grpName, String bankId) throws TklmDataStoreException;

	public List<KLMKey> searchKeysInKeyStore(String filter, String bankid, int[] states, String[] keyTypes, int limit) throws TklmDataStoreException;

	public List<KLMCertificate> searchToBeExpiredCertificates(Date startDate, Date endDate, String bankId, Integer state, int slad, String type)
			throws TklmDataStoreException;

	public List<KLMKeyGroup> searchKeyGroups(int type) throws TklmDataStoreException;

	public int addDeviceTypeAttribute(int id, String name, String value) throws TklmDataStoreException;
	
	public int addDeviceTypeAttribute(int id, int type, String name, String value) throws TklmDataStoreException;

	public void updateDeviceTypeAttribute(int id, String name, String value) throws TklmDataStoreException;

	public int removeDeviceTypeAttribute(int id, String attributeName) throws TklmDataStoreException;

	public int removeDeviceTypeAttribute(int templateType, int typeClass, String attributeName) throws TklmDataStoreException;

	public Properties getDeviceTypeAttributes(int id) throws TklmDataStoreException;

	public KLMDeviceType createDeviceType(KLMDeviceType klmDevice) throws TklmDataStoreException;

	public void deleteDeviceType(int id) throws TklmDataStoreException;

	public KLMDeviceType lookupDeviceType(int id) throws TklmDataStoreException;

	public KLMDeviceType lookupDeviceType(String name) throws TklmDataStoreException;

	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType searchObject) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate queryPattern) throws TklmDataStoreException;

	public int countDevicesReferencingCertificate(String alias, int type) throws TklmDataStoreException;

	public int countDevicesReferencingKey(String uuid, int type) throws TklmDataStoreException;

	public int countDevicesReferencingKeyGroup(String name, int type) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesByFilter(TklmSearchParameters filter) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName, String alias, int state, String[] keyTypes) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate query, String[] filter) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate query, String[] filter) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate query, String[] filter, int limit, int offset) throws TklmDataStoreException;

	/**
	 * The longest search overloads share a trailing group of parameters: limit, offset, order,
	 * inputAttributeFilters, isLatentQuery and CountHolder. Keep that order when adding new
	 * variants, so callers can switch overloads predictably.
	 */
	public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate query, String[] filter, int limit, int offset, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder) throws TklmDataStoreException;

	public List<KLMCertificate> searchToBeExpiredCertificates(Date startDate, Date endDate, String bankId, Integer state, int slad, String[] keyTypes)
			throws TklmDataStoreException;

	public List<KLMCertificate> searchToBeExpiredCertificates(Date startDate, Date endDate, String bankId, Integer state, int slad, String[] keyTypes, int limit, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder)
			throws TklmDataStoreException;

	public Collection<KLMKey> searchKeysMeta(KLMKey keyFilter, String[] filter) throws TklmDataStoreException;

	public List<KLMKey> searchKeysInKeyStore(String filter, String bankid, int[] states, String[] keyTypes, int limit, String[] aliasList) throws TklmDataStoreException;

	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String filter, String bankid, int[] states, String[] keyTypes, int limit, String[] aliasList) throws TklmDataStoreException;
	/**
	 * These two alias-pattern overloads declare no checked exception, unlike the first one.
	 * Data-store failures here surface only as unchecked exceptions, so callers catching
	 * TklmDataStoreException will not see them.
	 */
	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String filter, String bankid, int[] states, String[] keyTypes, int limit, int offset, String[] aliasList);
	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String filter, String bankid, int[] states, String[] keyTypes, int limit, int offset, String[] aliasList, String order, boolean isLatentQuery, CountHolder holder);

	public List<KLMKeyGroup> searchKeyGroups(int type, int[] states) throws TklmDataStoreException;

	public List<KLMKeyGroup> searchKeyGroups(int type, int[] states, int limit, int offset, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder) throws TklmDataStoreException;

	public Collection<KLMGroup> searchGroups(KLMGroup queryPattern, boolean getMembers, String[] filter) throws TklmDataStoreException;

	public Collection<KLMGroup> searchGroups(KLMGroup queryPattern, boolean getMembers, String[] filter, int limit, int offset) throws TklmDataStoreException;

	public Collection<KLMGroup> searchGroups(KLMGroup queryPattern, boolean getMembers, String[] filter, int limit, int offset, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder) throws TklmDataStoreException;

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice deviceFilter, String[] filter) throws TklmDataStoreException;

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice deviceFilter, String[] filter, int limit, int offset) throws TklmDataStoreException;

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice deviceFilter, String[] filter, int limit, int offset, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder) throws TklmDataStoreException;

	/**
	 * This overload adds only getGroups to the previous signature. It is the only device search
	 * that lets the caller choose whether groups are fetched.
	 */
	public Collection<KLMDevice> searchDevicesMeta(KLMDevice deviceFilter, String[] filter, int limit, int offset, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder, boolean getGroups) throws TklmDataStoreException;

	public int getKeyCountInKeyStore(String filter, String bankid, int[] states, String[] keyTypes, String[] aliasList) throws TklmDataStoreException;

	public void addMachine(String name, String type, String description) throws TklmDataStoreException ;

	public void deleteMachine(String name, String description) throws TklmDataStoreException ;

	public void updateMachine(String name, String description, String equinoxUUID) throws TklmDataStoreException ;

	public void addDevice(String serial, String name, String description, boolean kmipFlg) throws TklmDataStoreException ;

	public void removeDevice(String serial, String name, String d) throws TklmDataStoreException ;

	public void acceptDevice(String serial, String machineName, String d) throws TklmDataStoreException ;

	public boolean isMachineAffinity(String serial, String machineName, String d) throws TklmDataStoreException ;
	
	public boolean isRelationshipPending(String serialNumber, String machineId, String name) throws TklmDataStoreException ;

	public Collection<KLMMachineIdentifier> listMachines(String name) throws TklmDataStoreException ;
	
	public Collection<KLMMachineIdentifier> listMachinesAffinities(String name) throws TklmDataStoreException ;
	
	public Collection<KLMMachineIdentifier> listMachinesAffinities(String name, int limit, int offset, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder) throws TklmDataStoreException ;
	
	public Collection<KLMDevice> listDevices(String serialNum, String machineName) throws TklmDataStoreException ;

	public Collection<KLMMachineDevice> listPendingMachineDevices() throws TklmDataStoreException ;
	
	public KLMMachineIdentifier lookupMachine(String id) throws TklmDataStoreException ;

	public Collection<KLMMachineIdentifier> lookupMachines(String id, String desc, int limit) throws TklmDataStoreException ;

	public List<KLMDeviceType> getDeviceFamilyList(Integer type) throws TklmDataStoreException ;

	/**
	 * The Collection parameters are raw types, so the compiler does not check their element types.
	 * Pass only the element types the implementation expects.
	 */
	public List<KLMDeviceType> getDeviceFamilyList(Integer type, int limit, int offset, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder, String searchIdentifier, Collection deviceKeyIdentifiers, Collection deviceCertIdentifiers) throws TklmDataStoreException ;

	public void importLicense (KLMLicenseInfo licenseInfo) throws TklmDataStoreException; 

	public Collection<KLMLicenseInfo> countLicense(String name) throws TklmDataStoreException; 

	public Collection<KLMClientCertificate> searchClientCertificatesMeta(KLMClientCertificate queryPattern) throws TklmDataStoreException;

	public Collection<KLMClientCertificate> searchClientCertificatesMeta(KLMClientCertificate queryPattern, int limit, int offset, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder) throws TklmDataStoreException;

	public Collection<KLMClientCertificate> searchClientCertificatesMeta(KLMClientCertificate queryPattern, String[] filter) throws TklmDataStoreException;
	
	public boolean existCertificatesWithNoBackup() throws TklmDataStoreException;
	
	public boolean existKeysWithNoBackup() throws TklmDataStoreException;
	
	public boolean existObjectsWithNoBackup() throws TklmDataStoreException;
	
	public Date getLastBackupDate() throws TklmDataStoreException;
	
	public void updateLastBackupDate(Date lastBackupDate) throws TklmDataStoreException;
	
	public void updateSchedulerTask(TaskStatus taskStatus) throws TklmDataStoreException;

	public String lookupDBVersion() throws TklmDataStoreException;

	public Collection<KLMKey> searchKeysMeta(KLMKey keyFilter, int limit, int offset) throws TklmDataStoreException;

	public Collection<KLMKey> searchKeysMeta(KLMKey keyFilter, String[] filter, int limit, int offset) throws TklmDataStoreException;

	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType searchObject, int limit, int offset) throws TklmDataStoreException;

	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType searchObject, int limit, int offset, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder) throws TklmDataStoreException;

	public KLMCertificate getCertificateMaterialByAlias(String alias) throws TklmDataStoreException;

	/**
	 * Key material lookup by alias returns an array, because one alias may match more than one
	 * object of the given ObjectTypes value.
	 */
	public KLMKey[] getKeyMaterialByAlias(String alias, ObjectType.ObjectTypes objectType) throws TklmDataStoreException;

	public void removeKeyMaterial(String alias) throws TklmDataStoreException;

	public void removeCertificateMaterial(String alias) throws TklmDataStoreException;

	public Collection<KLMDevice> listDevices(String machineId, String name, int limit, int offset) throws TklmDataStoreException;

	public KLMKey getKeyMaterialBySKI(KLMKey klmKey) throws TklmDataStoreException;

	public String getAliasBySKI(KLMKey klmKey) throws TklmDataStoreException;

	public KLMCertificate geCertificateMaterialBySKI(KLMCertificate klmCert) throws TklmDataStoreException;

	public Collection<KLMMachineIdentifier> listMachines(String id, int limit, int offset) throws TklmDataStoreException;

	public Collection<KLMMachineIdentifier> listMachines(String machineFilterName, int limit, int offset, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate query, String[] filter, int limit, int offset) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate query, String[] filter, int limit, int offset, String order, Map<String, String> inputAttributeFilters, boolean isLatentQuery, CountHolder holder) throws TklmDataStoreException;
	
	public KLMClient getClient(String id, int offset) throws TklmDataStoreException;
	
	public Collection<KLMClient> getClientList() throws TklmDataStoreException;
	
	public Collection<KLMClient> getClientList(int limit, int offset) throws TklmDataStoreException;
	
	public Collection<KLMClient> searchClient(KLMClient client) throws TklmDataStoreException;
	
	public KLMClient addClient(KLMClient client)throws TklmDataStoreException;
	
	public void deleteClient(String clientName)throws TklmDataStoreException;
	
	public KLMClientKeyCertRelation addClientKeyCertRelation(KLMClientKeyCertRelation clientKeyCertRelation) throws TklmDataStoreException;

	public int getClientCount(String clientName)throws TklmDataStoreException;

	public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelationByClient(String clientAndOrDeviceId)throws TklmDataStoreException;

	public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelationByKeyCert(String keyCertId)throws TklmDataStoreException;

	public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelation(KLMClientKeyCertRelation clientKeyCertRelation)throws TklmDataStoreException;

	public boolean memberExists(String memberUUID, String name) throws TklmDataStoreException;

	/**
	 * Besides TklmDataStoreException, this method also declares TklmStoreSqlException, so callers
	 * must handle or declare both. The indexes are Integer objects, so null is a possible argument
	 * distinct from zero.
	 */
	public List<KLMKey> getKeyMaterial(String bankId, Integer fromIndex, Integer toIndex)throws TklmDataStoreException, TklmStoreSqlException;

	public Timestamp getLastUsedDate(String uuid, String bankid) throws TklmDataStoreException;

	/**
	 * The two material maps hold raw byte arrays keyed by String. The arrays are mutable, so
	 * writing into one alters what any other holder of the same map sees.
	 */
	public Map<String, byte[]> getAllKeysWithKeyMaterial()throws TklmDataStoreException;

	public Map<String, byte[]> getAllCertsWithCertMaterial()throws TklmDataStoreException;
	
	/**
	 * Material is supplied with an int encryptionType, and both values are written together for
	 * the alias.
	 */
	public void updateKeyMaterial(String alias, byte[] material, int encryptionType)throws TklmDataStoreException;
	
	public void updateCertificateMaterial(String alias, byte[] material, int encryptionType)throws TklmDataStoreException;
	
	public KMTObject addKMTObject(KMTObject kmtObject)throws TklmDataStoreException;
	
	public KMTObjectToClientRelation addKMTObjectToClientRelation(KMTObjectToClientRelation kmtObjectToClientRelation)throws TklmDataStoreException;
	
	public KMTObjectToClient getAllKMTObjectsToAClient(String kmtClientName)throws TklmDataStoreException;
	
	public KLMClient getClientToAnObject(String uuid)throws TklmDataStoreException;
	
	public KMTObjectToClient getAllKMTObjectsContainingSpecificPatternsToAClient(String kmtClientName, String kmtObjectUuid, String kmtAlias)throws TklmDataStoreException;
	
	public Collection<KMTObjectToClient> searchClient(KMTObjectToClient kmtObjectToClient)throws TklmDataStoreException;

	public Collection<KMTObject> getObjects()throws TklmDataStoreException;
	
	public void deleteObject(String uuid)throws TklmDataStoreException;

	public void deleteClientCert(String clientId)throws TklmDataStoreException;
	
	/**
	 * This method declares KLMException as well as TklmDataStoreException.
	 */
	public Integer getObjectCountsToAClient(String clientName, KMTObjectTypeEnum objectType)throws TklmDataStoreException, KLMException;
	
	public KMTKeyGroup addKeyGroup(KMTKeyGroup keyGroup) throws TklmDataStoreException;
	
	public void deleteKeyGroup(String UUID) throws TklmDataStoreException;
	
	public KMTKeyGroupMember addKeyGroupMember(String keyGroupName, KMTKeyGroupMember keyGroupMember) throws TklmDataStoreException;
	
	public void deleteKeyGroupMembers(String keyGroupName) throws TklmDataStoreException;
	
	public KMTKeyGroup searchKeyGroup(String keyGroupName) throws TklmDataStoreException;
	
	public KMTKeyGroup searchKeyGroupByName(String keyGroupName) throws TklmDataStoreException;
	
	public int getKeyGroupType(String keyGroupName) throws TklmDataStoreException;
	
	public List<KMTKeyGroupMember> getKeyGroupMembersForAKeyGroup(String keyGroupName) throws TklmDataStoreException;
	
	/**
	 * Export takes an IV string and a java.security.Key together with the group and family names.
	 * The same Key must be supplied to importDeviceBasedKeyGroup when reading back what this
	 * produced.
	 */
	public KeyGroupDBManifestInfo exportDeviceBasedKeyGroup(String keyGroupName, String familyName, String IV, Key key) throws TklmDataStoreException, KLMException;
	
	public SKLMInstance getSKLMInstance() throws TklmDataStoreException;
	
	public SKLMInstance createSKLMInstance(SKLMInstance skInstance) throws TklmDataStoreException;
	
	public KMTKeyGroup createKeyGroup(KMTKeyGroup kmtKeyGroup) throws TklmDataStoreException;
	
	/**
	 * Import takes the metadata as a String plus the Key, and also declares KLMException alongside
	 * the data-store exception.
	 */
	public void importDeviceBasedKeyGroup(String keyGroupName, String metaData, Key key, KLMDeviceType device) throws TklmDataStoreException, KLMException;
	
	/**
	 * This declares KLMException in addition to TklmDataStoreException.
	 */
	public ImportConflicts getImportConflicts(SummaryManifest summaryManifest) throws TklmDataStoreException, KLMException;
	
	public KMTKeyGroup updateKeyGroup(KMTKeyGroup kmtKeyGroup) throws TklmDataStoreException;
		
	public AliasHandle createAliasHandle(AliasHandle aliasHandle) throws TklmDataStoreException;
	
	public AliasHandle getAliasHandleByPrefix(String prefixString) throws TklmDataStoreException;
	
	/**
	 * Both counter-offset methods return a long, and they share the same parameters. Callers must
	 * pick by name, not signature, between updating and setting the offset.
	 */
	public long updateAliasHandleCounterOffset(String aliasSchemaName, long counterOffset) throws TklmDataStoreException;
	
	public long setAliasHandleCounterOffset(String aliasSchemaName, long counterOffset) throws TklmDataStoreException;
	
	public void changeCertificateAlias(String oldAlias, String newAlias) throws TklmDataStoreException;
	
	public void renewUUID(String alias, String newUUID) throws TklmDataStoreException;

	public void changeName(String alias, String newName, String family) throws TklmDataStoreException;
	
	public void renewKeyAlias(String oldAlias, String newAlias) throws TklmDataStoreException;
	
	public Collection<ConflictChange> getConflictChanges() throws TklmDataStoreException;
		
	public ConflictChange addConflictChange(ConflictChange conflictChange) throws TklmDataStoreException;
	
	public boolean checkKeyAliasExists(String alias) throws TklmDataStoreException;
	
	public boolean checkCertAliasExists(String alias) throws TklmDataStoreException;
	
	public KMTExportKeyGroup createExportKeyGroupOperationEntry(KMTExportKeyGroup exportKeyGroup) throws TklmDataStoreException;
	
	public KMTExportKeyGroup searchExportKeyGroupOperationEntry(String operationId) throws TklmDataStoreException;
	
	public void updateExportKeyGroupOperationEntry(String operationId, KMTExportKeyGroup exportKeyGroup) throws TklmDataStoreException;
	
	public Collection<KMTExportKeyGroup> getAllExportKeyGroupOperationEntry() throws TklmDataStoreException;
	
	public KMTExportKeyGroup getSummary(String operationId) throws TklmDataStoreException;
	
	public int deleteTableData() throws TklmDataStoreException;
	
	/**
	 * The two backup overloads return different types, a String and a KLMBackupDatabaseItem, so
	 * switching between them changes what the caller receives.
	 */
	public String backup(String filename, String remake) throws TklmDataStoreException;

	/**
	 * The two restore overloads differ only by the trailing remake string, mirroring the first
	 * backup overload.
	 */
	public void restore(String uuid, String filePath) throws TklmDataStoreException;

	public KLMBackupDatabaseItem backup(String userid) throws TklmDataStoreException;

	public void restore(String uuid, String filePath, String remake) throws TklmDataStoreException;

	/**
	 * testA and testB declare no checked exception.
	 */
	public String testA(String ss);
	
	public String testB(String ss);

}
