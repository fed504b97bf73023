/*
 * Declares the local client view of a data store, with one method per operation on stored records:
 * groups and their members, templates, key stores, keys and certificates with their metadata and
 * material, devices, device audits and device types, machines and their device links, licenses,
 * clients, KMT objects, key groups, alias handles, conflict changes, export records, backup dates,
 * and database backup and restore. Most record families come as a chain of overloads, from a plain
 * form to ones that add deviceTypeNames, then an offset and count, then sorting, filters and a
 * CountHolder. Most methods report failure through TklmDataStoreException, and a few add
 * TklmStoreSqlException or KLMException.
 */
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
 * Extending EJBLocalObject makes this a local EJB view, so besides the methods below, callers also
 * inherit getEJBLocalHome, getPrimaryKey, remove and isIdentical from javax.ejb.
 */
public interface DataStoreLocal extends EJBLocalObject {
	/**
	 * The create methods for groups, templates, key stores, device audits and devices all return a
	 * String, and the matching update and delete methods take a String uuid as their first
	 * argument.
	 */
	public String createGroup(KLMGroup group) throws TklmDataStoreException;

	/**
	 * The result is typed only as Collection<Object>, so the signature fixes no element type and
	 * callers must cast each element themselves.
	 */
	public Collection<Object> deleteGroup(String uuid) throws TklmDataStoreException;

	public void updateGroup(String uuid, KLMGroup groupChanges) throws TklmDataStoreException;

	/**
	 * The member type is a plain int rather than an enum, so the compiler accepts any value here;
	 * removeGroupMembers takes the same three arguments in the same order.
	 */
	public void addGroupMembers(Collection<String> entityIds, String groupId, int memberType) throws TklmDataStoreException;

	/**
	 * This takes the same groupId and aliasPrefix as getKeyCountInGroup, so a caller can pass the
	 * same pair to both to count and to fetch from one group.
	 */
	public List<KLMKey> searchKeysInGroup(String groupId, String aliasPrefix, int numOfKeys) throws TklmDataStoreException;

	/**
	 * Unlike the shorter overload, this one takes an offset, a needCount flag and a CountHolder
	 * for a count alongside the list. The returned list and the holder are separate
	 * outputs, so callers must read both.
	 */
	public List<KLMKey> searchKeysInGroup(String groupId, String aliasPrefix, int offset, int numOfKeys, boolean needCount, CountHolder cntHolder)
			throws TklmDataStoreException;

	/**
	 * The return type is a boxed Boolean, so assigning the result straight to a boolean unboxes
	 * it, and that throws NullPointerException if null is ever returned.
	 */
	public Boolean isOneKeyInNonCompromisedState(String groupId, int numOfKeys) throws TklmDataStoreException;

	public void removeGroupMembers(Collection<String> entityIds, String groupId, int memberType) throws TklmDataStoreException;

	public String createTemplateMeta(KLMTemplate template) throws TklmDataStoreException;

	/**
	 * Unlike updateKeyStoreMeta or updateKeyMeta, no separate uuid is passed, so whatever
	 * identifies the record must travel inside the KLMTemplate itself.
	 */
	public void updateTemplateMeta(KLMTemplate template) throws TklmDataStoreException;

	public KLMTemplate[] searchTemplateMeta(String parameterName, String parameterType) throws TklmDataStoreException;

	/**
	 * This returns a TklmTemplate from the server db.vobjects package, while searchTemplateMeta
	 * returns an array of KLMTemplate from the common vobjects package, so the two results are
	 * different types.
	 */
	public TklmTemplate searchTemplateMetaByName(String templateName) throws TklmDataStoreException;

	/**
	 * Key store records use mixed keys: updates go by uuid, deletion and getKeyStoreMeta go by
	 * name, and lookupKeyStore goes by id.
	 */
	public void updateKeyStoreMeta(String uuid, KLMKeyStore keyStoreChanges) throws TklmDataStoreException;

	public void deleteKeyStoreMeta(String keyStoreName) throws TklmDataStoreException;

	public KLMKeyStore[] searchAllKeyStoreMeta() throws TklmDataStoreException;

	public KLMCertificate lookupCertificateByAlias(String certAlias, String keyStoreName) throws TklmDataStoreException;

	public void updateCertificateMeta(String uuid, KLMCertificate certificateChanges) throws TklmDataStoreException;

	/**
	 * This method declares no checked exception, so an implementation can only throw unchecked
	 * ones; results come back as an array of TklmStoreStatus instead.
	 */
	public TklmStoreStatus[] updateCertificatesMeta(KLMCertificate certificateTemplate, KLMCertificate certificateModifiedAttrs);

	public void deleteCertificateMeta(String uuid) throws TklmDataStoreException;

	/**
	 * Passing null as the second argument still compiles and selects this alias form, because the
	 * single-argument overload cannot take two arguments.
	 */
	public void deleteCertificateMeta(String certAlias, String keyStoreName) throws TklmDataStoreException;

	/**
	 * This overload and the String one below take unrelated reference types, so calling
	 * searchCertChainMeta(null) with a bare null literal does not compile as it is ambiguous; cast
	 * the null to pick one.
	 */
	public KLMCertificate[] searchCertChainMeta(KLMKey privateKey) throws TklmDataStoreException;

	public KLMCertificate[] searchCertChainMeta(String privateKeyAlias) throws TklmDataStoreException;

	public KLMCertificate[] searchCertificates(String certificateAlias) throws TklmDataStoreException;

	public KLMCertificate searchCertificateMeta(String certificateAlias, KLMKeyStore keyStore) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate certificateTemplate) throws TklmDataStoreException;

	public Collection<KLMKey> searchKeysMeta(KLMKey keyTemplate) throws TklmDataStoreException;

	/**
	 * Unlike lookupCertificateByAlias, which returns a single certificate, the key lookup by alias
	 * and key store returns an array.
	 */
	public KLMKey[] lookupKeyByAlias(String keyAlias, String keyStoreName) throws TklmDataStoreException;

	public void deleteKeyMeta(String uuid) throws TklmDataStoreException;

	/**
	 * Overload choice rests on the second argument's type: deleteKeyMeta(id, false) picks this
	 * uuid form, deleteKeyMeta(id, "store") picks the alias form, and deleteKeyMeta(id, null) also
	 * picks the alias form, because null cannot convert to boolean.
	 */
	public void deleteKeyMeta(String uuid, boolean soft) throws TklmDataStoreException;

	public void deleteKeyMeta(String keyAlias, String keyStoreName) throws TklmDataStoreException;

	public String createKeyStoreMeta(KLMKeyStore klmKeyStore) throws TklmDataStoreException;

	public KLMKeyStore getKeyStoreMeta(String keyStoreName) throws TklmDataStoreException;

	public KLMKeyStore lookupKeyStore(String keyStoreId) throws TklmDataStoreException;

	public void updateKeyMeta(String uuid, KLMKey keyChanges) throws TklmDataStoreException;

	/**
	 * Here the key state is a single int, while getKeyCountInKeyStore and the list-returning
	 * searchKeysInKeyStore take int arrays of states plus String arrays of key types.
	 */
	public Collection<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAlias, int keyState) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName, String certAlias, int certState) throws TklmDataStoreException;

	public void deleteDevice(String uuid) throws TklmDataStoreException;

	/**
	 * The includePending flag is a primitive boolean, so every caller must choose a value; there
	 * is no overload that leaves it out.
	 */
	public KLMDevice lookupDevice(String deviceId, boolean includePending) throws TklmDataStoreException;

	public KLMDeviceAudit lookupDeviceAuditMeta(String deviceAuditId) throws TklmDataStoreException;

	public void updateDeviceMeta(String uuid, KLMDevice deviceChanges) throws TklmDataStoreException;

	public String createDeviceAuditMeta(KLMDeviceAudit deviceAudit) throws TklmDataStoreException;

	public void deleteDeviceAuditMeta(String uuid) throws TklmDataStoreException;

	public Collection<KLMDeviceAudit> searchDeviceAuditMeta(KLMDeviceAudit searchTemplate) throws TklmDataStoreException;

	/**
	 * An Integer output count and an int offset with an int count select different overloads.
	 * Autoboxing an int does not reach the Integer version when the two-int version fits better.
	 */
	public Collection<KLMDeviceAudit> searchDeviceAuditMeta(KLMDeviceAudit searchTemplate, Integer outputCount) throws TklmDataStoreException;

	public Collection<KLMDeviceAudit> searchDeviceAuditMeta(KLMDeviceAudit searchTemplate, int offset, int count) throws TklmDataStoreException;

	public String createDeviceMeta(KLMDevice device) throws TklmDataStoreException;

	public Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(String deviceSerialNumber) throws TklmDataStoreException;

	public String getLastKeyAlias(String keyAliasPattern) throws TklmDataStoreException;

	public Collection<KLMDevice> searchAllDevices() throws TklmDataStoreException;

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice searchTemplate) throws TklmDataStoreException;

	public Collection<KLMGroup> searchGroups(KLMGroup groupTemplate, boolean populateMembers) throws TklmDataStoreException;

	public Collection<String> findGroupMembers(String groupId) throws TklmDataStoreException;

	public KLMGroup lookupGroup(String groupId) throws TklmDataStoreException;

	/**
	 * The states and types go in as arrays, and the result is a primitive int count.
	 */
	public int getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int[] keyState, String[] keyType) throws TklmDataStoreException;

	public int getKeyCountInGroup(String groupId, String aliasPrefix) throws TklmDataStoreException;

	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAlias, int[] keyState, String[] keyType, int numOfKeys) throws TklmDataStoreException;

	/**
	 * This overload ends with one String device type name and the one after it ends with a String
	 * array, so a null literal in that last slot is ambiguous and does not compile without a cast.
	 */
	public List<KLMCertificate> searchToBeExpiredCertificates(Date startDate, Date endDate, String owner, Integer notify, int numOfCerts, String deviceTypeName)
			throws TklmDataStoreException;

	/**
	 * The key group searches filter device types by int ids, while most other families here filter
	 * by String names.
	 */
	public List<KLMKeyGroup> searchKeyGroups(int percentage) throws TklmDataStoreException;

	public int addDeviceTypeAttribute(int deviceTypeId, String attributeName, String attributeValue) throws TklmDataStoreException;
	
	/**
	 * Attribute add and remove each come with and without an int version;
	 * updateDeviceTypeAttribute has no versioned form.
	 */
	public int addDeviceTypeAttribute(int deviceTypeId, int version, String attributeName, String attributeValue) throws TklmDataStoreException;

	public void updateDeviceTypeAttribute(int deviceTypeId, String attributeName, String newAttributeValue) throws TklmDataStoreException;

	public int removeDeviceTypeAttribute(int deviceTypeId, String attributeName) throws TklmDataStoreException;

	public int removeDeviceTypeAttribute(int deviceTypeId, int version, String attributeName) throws TklmDataStoreException;

	/**
	 * The attributes come back as java.util.Properties, whose getProperty returns only entries
	 * whose values are Strings.
	 */
	public Properties getDeviceTypeAttributes(int deviceTypeId) throws TklmDataStoreException;

	/**
	 * Creation returns a whole KLMDeviceType, while deleteDeviceType and the int lookup take only
	 * the numeric id.
	 */
	public KLMDeviceType createDeviceType(KLMDeviceType deviceType) throws TklmDataStoreException;

	public void deleteDeviceType(int deviceTypeId) throws TklmDataStoreException;

	public KLMDeviceType lookupDeviceType(int deviceTypeId) throws TklmDataStoreException;

	/**
	 * A null argument selects this String form, since null cannot become an int, while a boxed
	 * Integer such as Integer.valueOf(3) reaches the int form by unboxing.
	 */
	public KLMDeviceType lookupDeviceType(String deviceType) throws TklmDataStoreException;

	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType searchTemplate) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate certificateTemplate) throws TklmDataStoreException;

	/**
	 * The three reference counts name their target by alias or group name, never by uuid, and
	 * narrow it by a numeric device type id.
	 */
	public int countDevicesReferencingCertificate(String certAlias, int deviceTypeId) throws TklmDataStoreException;

	public int countDevicesReferencingKey(String keyAlias, int deviceTypeId) throws TklmDataStoreException;

	public int countDevicesReferencingKeyGroup(String keyGroupName, int deviceTypeId) throws TklmDataStoreException;

	/**
	 * This is the one certificate search that takes all its criteria in a single
	 * TklmSearchParameters object instead of a template plus separate arguments.
	 */
	public Collection<KLMCertificate> searchCertificatesByFilter(TklmSearchParameters searchParams) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName, String certAlias, int certState, String[] deviceTypeNames) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate certificateTemplate, String[] deviceTypeNames) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate certificateTemplate, String[] deviceTypeNames) throws TklmDataStoreException;

	/**
	 * This middle overload adds only offSet and numRecords, with no sorting, filters or count
	 * output.
	 */
	public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate certificateTemplate, String[] deviceTypeNames, int offSet, int numRecords) throws TklmDataStoreException;

	/**
	 * The longest search overloads share a trailing group of parameters: offset, count, sortCol,
	 * filters, needCount and CountHolder. Keep that order when adding new variants, so callers can
	 * switch overloads predictably.
	 */
	public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(KLMCertificate certificateTemplate, String[] deviceTypeNames, int offSet, int numRecords, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException;

	/**
	 * This is the array counterpart of the single-name overload above, and the longer overload
	 * below adds the paging, sorting, filter and count parameters.
	 */
	public List<KLMCertificate> searchToBeExpiredCertificates(Date startDate, Date endDate, String owner, Integer notify, int numOfCerts, String[] deviceTypeNames)
			throws TklmDataStoreException;

	public List<KLMCertificate> searchToBeExpiredCertificates(Date startDate, Date endDate, String owner, Integer notify, int numOfCerts, String[] deviceTypeNames, int offset, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder)
			throws TklmDataStoreException;

	public Collection<KLMKey> searchKeysMeta(KLMKey keyTemplate, String[] deviceTypeNames) throws TklmDataStoreException;

	/**
	 * This method and searchKeysInKeyStoreUsingAliasPattern have identical parameter types, so
	 * only the method name tells a call site which one it reaches.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAlias, int[] keyState, String[] keyType, int numOfKeys, String[] deviceTypeNames) throws TklmDataStoreException;

	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String keyStoreName, String keyAliasPattern, int[] keyState, String[] keyType, int numOfKeys, String[] deviceTypeNames) throws TklmDataStoreException;
	/**
	 * This overload and the next declare no checked exception, unlike the first form, so callers
	 * are not required to catch TklmDataStoreException around them.
	 */
	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String keyStoreName, String keyAliasPattern, int[] keyState, String[] keyType, int offSet, int numOfKeys, String[] deviceTypeNames);
	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String keyStoreName, String keyAliasPattern, int[] keyState, String[] keyType, int offSet, int numOfKeys, String[] deviceTypeNames, String sortCol, boolean needCount, CountHolder cntHolder);

	public List<KLMKeyGroup> searchKeyGroups(int percentage, int[] deviceTypeIds) throws TklmDataStoreException;

	/**
	 * The paged form keeps percentage and deviceTypeIds as the leading arguments and appends the
	 * usual paging, sorting, filter and count tail.
	 */
	public List<KLMKeyGroup> searchKeyGroups(int percentage, int[] deviceTypeIds, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException;

	public Collection<KLMGroup> searchGroups(KLMGroup groupTemplate, boolean populateMembers, String[] deviceTypeNames) throws TklmDataStoreException;

	/**
	 * This overload pages the results but has no CountHolder, so a total needs the longest
	 * overload instead.
	 */
	public Collection<KLMGroup> searchGroups(KLMGroup groupTemplate, boolean populateMembers, String[] deviceTypeNames, int offset, int count) throws TklmDataStoreException;

	public Collection<KLMGroup> searchGroups(KLMGroup groupTemplate, boolean populateMembers, String[] deviceTypeNames, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException;

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice searchTemplate, String[] deviceTypeNames) throws TklmDataStoreException;

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice searchTemplate, String[] deviceTypeNames, int offSet, int numRecords) throws TklmDataStoreException;

	/**
	 * A CountHolder is passed in for the method to fill, so the list and the count are separate
	 * outputs of one call.
	 */
	public Collection<KLMDevice> searchDevicesMeta(KLMDevice searchTemplate, String[] deviceTypeNames, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException;

	/**
	 * This overload adds only the caller flag to the previous signature. The bean ignores the flag
	 * and always passes true to the entity.
	 */
	public Collection<KLMDevice> searchDevicesMeta(KLMDevice searchTemplate, String[] deviceTypeNames, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder, boolean caller) throws TklmDataStoreException;

	/**
	 * This is the same count as the four-argument form with deviceTypeNames appended.
	 */
	public int getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int[] keyState, String[] keyType, String[] deviceTypeNames) throws TklmDataStoreException;

	/**
	 * Machine records are added with an id, a text and a family type, and later updated or deleted
	 * by machine uuid with the text.
	 */
	public void addMachine(String machineID, String machineText, String familyType) throws TklmDataStoreException ;

	public void deleteMachine(String machineUuid, String machineText) throws TklmDataStoreException ;

	public void updateMachine(String machineUuid, String machineText, String familyType) throws TklmDataStoreException ;

	/**
	 * The device-to-machine methods that follow all take the same deviceUuid, machineID and
	 * machineText triple to name one relationship, and addDevice adds the pendingAuto flag.
	 */
	public void addDevice(String deviceUuid, String machineID, String machineText, boolean pendingAuto) throws TklmDataStoreException ;

	public void removeDevice(String deviceUuid, String machineID, String machineText) throws TklmDataStoreException ;

	public void acceptDevice(String deviceUuid, String machineID, String machineText) throws TklmDataStoreException ;

	/**
	 * Both relationship checks return a primitive boolean for the given triple.
	 */
	public boolean isMachineAffinity(String deviceUuid, String machineID, String machineText) throws TklmDataStoreException ;
	
	public boolean isRelationshipPending(String deviceUuid, String machineID, String machineText) throws TklmDataStoreException ;

	/**
	 * Here familyType is a String, while lookupMachines takes it as an int and getDeviceFamilyList
	 * takes an Integer, so the same idea is passed in three forms.
	 */
	public Collection<KLMMachineIdentifier> listMachines(String familyType) throws TklmDataStoreException ;
	
	public Collection<KLMMachineIdentifier> listMachinesAffinities(String deviceUuid) throws TklmDataStoreException ;
	
	public Collection<KLMMachineIdentifier> listMachinesAffinities(String deviceUuid, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException ;
	
	public Collection<KLMDevice> listDevices(String machineID, String machineText) throws TklmDataStoreException ;

	public Collection<KLMMachineDevice> listPendingMachineDevices() throws TklmDataStoreException ;
	
	public KLMMachineIdentifier lookupMachine(String machineUUID) throws TklmDataStoreException ;

	public Collection<KLMMachineIdentifier> lookupMachines(String machineID, String machineText, int familyType) throws TklmDataStoreException ;

	public List<KLMDeviceType> getDeviceFamilyList(Integer deviceFamilyType) throws TklmDataStoreException ;

	/**
	 * The excludedFamilies and permissions parameters are raw Collection types, so the compiler
	 * checks nothing about their elements.
	 */
	public List<KLMDeviceType> getDeviceFamilyList(Integer deviceFamilyType, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder, String type, Collection excludedFamilies, Collection permissions) throws TklmDataStoreException ;

	public void importLicense (KLMLicenseInfo licenseInfo) throws TklmDataStoreException; 

	/**
	 * Despite its name, this returns a Collection of KLMLicenseInfo for the given name, not a
	 * number.
	 */
	public Collection<KLMLicenseInfo> countLicense(String name) throws TklmDataStoreException; 

	public Collection<KLMClientCertificate> searchClientCertificatesMeta(KLMClientCertificate clientCertTemplate) throws TklmDataStoreException;

	/**
	 * The only overload with paging and a CountHolder takes no deviceTypeNames, and the
	 * deviceTypeNames overload below has no paging.
	 */
	public Collection<KLMClientCertificate> searchClientCertificatesMeta(KLMClientCertificate clientCertTemplate, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException;

	public Collection<KLMClientCertificate> searchClientCertificatesMeta(KLMClientCertificate clientCertTemplate, String[] deviceTypeNames) throws TklmDataStoreException;
	
	/**
	 * The three no-backup checks take no arguments and return a primitive boolean each.
	 */
	public boolean existCertificatesWithNoBackup() throws TklmDataStoreException;
	
	public boolean existKeysWithNoBackup() throws TklmDataStoreException;
	
	public boolean existObjectsWithNoBackup() throws TklmDataStoreException;
	
	/**
	 * The backup date is read and written as java.util.Date.
	 */
	public Date getLastBackupDate() throws TklmDataStoreException;
	
	public void updateLastBackupDate(Date lastBackupDate) throws TklmDataStoreException;
	
	/**
	 * The argument is a WebSphere scheduler TaskStatus passed through unchanged from the scheduler
	 * API.
	 */
	public void updateSchedulerTask(TaskStatus taskStatus) throws TklmDataStoreException;

	public String lookupDBVersion() throws TklmDataStoreException;

	public Collection<KLMKey> searchKeysMeta(KLMKey keyTemplate, int offset, int count) throws TklmDataStoreException;

	public Collection<KLMKey> searchKeysMeta(KLMKey keyTemplate, String[] deviceTypeNames, int offset, int count) throws TklmDataStoreException;

	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType searchTemplate, int offset, int count) throws TklmDataStoreException;

	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType searchTemplate, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException;

	public KLMCertificate getCertificateMaterialByAlias(String alias) throws TklmDataStoreException;

	/**
	 * The key type is given as ObjectType.ObjectTypes, and the result is an array because more
	 * than one key can come back for one alias.
	 */
	public KLMKey[] getKeyMaterialByAlias(String alias, ObjectType.ObjectTypes keyType) throws TklmDataStoreException;

	public void removeKeyMaterial(String uuid) throws TklmDataStoreException;

	public void removeCertificateMaterial(String uuid) throws TklmDataStoreException;

	public Collection<KLMDevice> listDevices(String machineID, String machineText, int offset, int count) throws TklmDataStoreException;

	/**
	 * The SKI lookups take a whole KLMKey or KLMCertificate as the carrier of the identifier
	 * rather than a bare value; geCertificateMaterialBySKI keeps its name as spelled.
	 */
	public KLMKey getKeyMaterialBySKI(KLMKey keyWithSki) throws TklmDataStoreException;

	public String getAliasBySKI(KLMKey keyWithSki) throws TklmDataStoreException;

	public KLMCertificate geCertificateMaterialBySKI(KLMCertificate certWithSki) throws TklmDataStoreException;

	public Collection<KLMMachineIdentifier> listMachines(String familyType, int offset, int count) throws TklmDataStoreException;

	public Collection<KLMMachineIdentifier> listMachines(String familyType, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate certificateTemplate, String[] deviceTypeNames, int offset, int count) throws TklmDataStoreException;

	public Collection<KLMCertificate> searchCertificatesMeta(KLMCertificate certificateTemplate, String[] deviceTypeNames, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException;
	
	/**
	 * A client is found by host and an int port, while addClient returns the stored KLMClient and
	 * deleteClient takes a uuid.
	 */
	public KLMClient getClient(String host, int port) throws TklmDataStoreException;
	
	public Collection<KLMClient> getClientList() throws TklmDataStoreException;
	
	public Collection<KLMClient> getClientList(int offset, int count) throws TklmDataStoreException;
	
	public Collection<KLMClient> searchClient(KLMClient client) throws TklmDataStoreException;
	
	public KLMClient addClient(KLMClient client)throws TklmDataStoreException;
	
	public void deleteClient(String uuid)throws TklmDataStoreException;
	
	public KLMClientKeyCertRelation addClientKeyCertRelation(KLMClientKeyCertRelation clientKeyCertRelation) throws TklmDataStoreException;

	/**
	 * The count is keyed by the key or certificate uuid and comes back as a primitive int.
	 */
	public int getClientCount(String keyCertUUID)throws TklmDataStoreException;

	public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelationByClient(String clientUUID)throws TklmDataStoreException;

	public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelationByKeyCert(String keyCertUUID)throws TklmDataStoreException;

	public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelation(KLMClientKeyCertRelation clientKeyCertRelation)throws TklmDataStoreException;

	/**
	 * Membership is checked by member id and group id, and the result is a primitive boolean.
	 */
	public boolean memberExists(String memberId, String groupId) throws TklmDataStoreException;

	/**
	 * Besides TklmDataStoreException, this method also declares TklmStoreSqlException, so callers
	 * must handle or declare both. The offset and count are Integer objects, so null is a possible
	 * argument distinct from zero.
	 */
	public List<KLMKey> getKeyMaterial(String usageSet, Integer offsetInt, Integer countInt)throws TklmDataStoreException, TklmStoreSqlException;

	/**
	 * java.sql.Timestamp extends java.util.Date and adds nanoseconds, so callers can treat the
	 * result as a Date when they do not need the extra precision.
	 */
	public Timestamp getLastUsedDate(String alias, String uuid) throws TklmDataStoreException;

	/**
	 * The values are byte arrays keyed by String, and arrays compare by identity, so equals on two
	 * such maps does not compare the bytes inside.
	 */
	public Map<String, byte[]> getAllKeysWithKeyMaterial()throws TklmDataStoreException;

	public Map<String, byte[]> getAllCertsWithCertMaterial()throws TklmDataStoreException;
	
	/**
	 * Material is supplied with an int version, and both values are written together for the
	 * UUID.
	 */
	public void updateKeyMaterial(String uuid, byte[] keyMaterial, int version)throws TklmDataStoreException;
	
	public void updateCertificateMaterial(String uuid, byte[] certMaterial, int version)throws TklmDataStoreException;
	
	/**
	 * Both add methods return an object of the type they were given.
	 */
	public KMTObject addKMTObject(KMTObject kmtObject)throws TklmDataStoreException;
	
	public KMTObjectToClientRelation addKMTObjectToClientRelation(KMTObjectToClientRelation objectToClient)throws TklmDataStoreException;
	
	/**
	 * Despite the word All in its name, this returns a single KMTObjectToClient for the client.
	 */
	public KMTObjectToClient getAllKMTObjectsToAClient(String client_uuid)throws TklmDataStoreException;
	
	public KLMClient getClientToAnObject(String objectUUID)throws TklmDataStoreException;
	
	/**
	 * The client uuid comes first, then a name pattern and a uuid pattern.
	 */
	public KMTObjectToClient getAllKMTObjectsContainingSpecificPatternsToAClient(String client_uuid, String namePattern, String uuidPattern)throws TklmDataStoreException;
	
	public Collection<KMTObjectToClient> searchClient(KMTObjectToClient objToClientParam)throws TklmDataStoreException;

	public Collection<KMTObject> getObjects()throws TklmDataStoreException;
	
	public void deleteObject(String objUuid)throws TklmDataStoreException;

	public void deleteClientCert(String clientUUID)throws TklmDataStoreException;
	
	/**
	 * The count comes back as a boxed Integer, and the method also declares KLMException.
	 */
	public Integer getObjectCountsToAClient(String clientUUID, KMTObjectTypeEnum objectType)throws TklmDataStoreException, KLMException;
	
	/**
	 * addKeyGroup and createKeyGroup have the same parameter and return types and differ only in
	 * name.
	 */
	public KMTKeyGroup addKeyGroup(KMTKeyGroup keyGroup) throws TklmDataStoreException;
	
	public void deleteKeyGroup(String groupId) throws TklmDataStoreException;
	
	public KMTKeyGroupMember addKeyGroupMember(String groupId, KMTKeyGroupMember keyGroupMember) throws TklmDataStoreException;
	
	/**
	 * Member deletion takes only the group id, with no member argument.
	 */
	public void deleteKeyGroupMembers(String groupId) throws TklmDataStoreException;
	
	public KMTKeyGroup searchKeyGroup(String keyGroupId) throws TklmDataStoreException;
	
	public KMTKeyGroup searchKeyGroupByName(String keyGroupName) throws TklmDataStoreException;
	
	public int getKeyGroupType(String groupUuid) throws TklmDataStoreException;
	
	public List<KMTKeyGroupMember> getKeyGroupMembersForAKeyGroup(String groupUuid) throws TklmDataStoreException;
	
	/**
	 * Export takes the export directory and file name, the device type and a java.security.Key.
	 * The same Key must be supplied to importDeviceBasedKeyGroup when reading back what this
	 * produced.
	 */
	public KeyGroupDBManifestInfo exportDeviceBasedKeyGroup(String exportRootDir, String exportFileName, String deviceType, Key exportKey) throws TklmDataStoreException, KLMException;
	
	/**
	 * The instance record has a getter and a create method that returns the stored SKLMInstance.
	 */
	public SKLMInstance getSKLMInstance() throws TklmDataStoreException;
	
	public SKLMInstance createSKLMInstance(SKLMInstance sklmInstance) throws TklmDataStoreException;
	
	public KMTKeyGroup createKeyGroup(KMTKeyGroup keyGroup) throws TklmDataStoreException;
	
	/**
	 * Import takes the import directory and file name plus the Key and the device type, and also
	 * declares KLMException alongside the data-store exception.
	 */
	public void importDeviceBasedKeyGroup(String importRootDir, String importFileName, Key importKey, KLMDeviceType deviceType) throws TklmDataStoreException, KLMException;
	
	/**
	 * Conflicts are derived from a SummaryManifest, and the method declares KLMException besides
	 * the data-store exception.
	 */
	public ImportConflicts getImportConflicts(SummaryManifest summaryManifest) throws TklmDataStoreException, KLMException;
	
	public KMTKeyGroup updateKeyGroup(KMTKeyGroup keyGroup) throws TklmDataStoreException;
		
	public AliasHandle createAliasHandle(AliasHandle aliasHandle) throws TklmDataStoreException;
	
	public AliasHandle getAliasHandleByPrefix(String prefix) throws TklmDataStoreException;
	
	/**
	 * Both alias handle counter methods are keyed by prefix, take a long and return a long.
	 */
	public long updateAliasHandleCounterOffset(String prefix, long newCounterOffsetValue) throws TklmDataStoreException;
	
	public long setAliasHandleCounterOffset(String prefix, long staticCounterOffsetValue) throws TklmDataStoreException;
	
	public void changeCertificateAlias(String oldAlias, String newAlias) throws TklmDataStoreException;
	
	/**
	 * renewUUID returns nothing, so its signature gives the caller no way to learn the new UUID
	 * from the call.
	 */
	public void renewUUID(String type, String oldUUID) throws TklmDataStoreException;

	public void changeName(String type, String oldName, String newName) throws TklmDataStoreException;
	
	public void renewKeyAlias(String oldAlias, String newAlias) throws TklmDataStoreException;
	
	/**
	 * Conflict changes are added one at a time and read back as a whole collection.
	 */
	public Collection<ConflictChange> getConflictChanges() throws TklmDataStoreException;
		
	public ConflictChange addConflictChange(ConflictChange change) throws TklmDataStoreException;
	
	/**
	 * The key alias check and the certificate alias check are separate calls returning primitive
	 * booleans.
	 */
	public boolean checkKeyAliasExists(String alias) throws TklmDataStoreException;
	
	public boolean checkCertAliasExists(String alias) throws TklmDataStoreException;
	
	/**
	 * Export records are created from an object, then searched, updated and summarized by
	 * exportUUID.
	 */
	public KMTExportKeyGroup createExportKeyGroupOperationEntry(KMTExportKeyGroup exportKeyGroup) throws TklmDataStoreException;
	
	public KMTExportKeyGroup searchExportKeyGroupOperationEntry(String exportUUID) throws TklmDataStoreException;
	
	public void updateExportKeyGroupOperationEntry(String exportUUID, KMTExportKeyGroup exportKeyGroup) throws TklmDataStoreException;
	
	public Collection<KMTExportKeyGroup> getAllExportKeyGroupOperationEntry() throws TklmDataStoreException;
	
	public KMTExportKeyGroup getSummary(String exportUUID) throws TklmDataStoreException;
	
	/**
	 * The result is an int returned from the delete.
	 */
	public int deleteTableData() throws TklmDataStoreException;
	
	/**
	 * The two backup overloads differ in arity: this one returns a String, and the directory-only
	 * one returns a KLMBackupDatabaseItem.
	 */
	public String backup(String backupDirectory, String backupFileName) throws TklmDataStoreException;

	/**
	 * The two restore overloads differ only by the trailing klmVersion string.
	 */
	public void restore(String restoreDir, String restoreFile) throws TklmDataStoreException;

	public KLMBackupDatabaseItem backup(String backupDirectory) throws TklmDataStoreException;

	public void restore(String restoreDir, String restoreFile, String klmVersion) throws TklmDataStoreException;

	/**
	 * testA and testB each take and return a String and declare no checked exception, unlike most
	 * methods here.
	 */
	public String testA(String msg);
	
	public String testB(String msg);

}
