/*
 * Manages key groups and device groups: creating them, looking them up, listing them, updating and
 * deleting them, adding and removing members, and handing out keys from a key group in turn.
 * Methods that take a session first resolve the group with the session-less getGroup(KLMGroup).
 * They then wrap the group's device type in a KLMDeviceTypeObject and pass it to
 * authService.checkPermission before they change anything. When a lookup fails or finds nothing,
 * many of them call getAccessibleResources for the operation before throwing. Changes that touch
 * groups, keys, certificates and devices acquire KLMLock sets with tryLocks and release them in
 * reverse order in finally blocks. Results are reported through APIUtil audit success and failure
 * calls.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.exception.db.dao.EntityDeleteException;
import com.ibm.tklm.common.exception.db.dao.GroupDeleteException;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceGroup;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.GroupServiceSpi;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stores data through APIUtil.getDataStore() and APIUtil.getKMIPDataStore(). The only per-instance
 * state is the authorization service, so one instance can serve every call.
 */
public class GroupServiceImpl extends GroupServiceSpi {

	/**
	 * Used as the class tag for every debug entry, exit and trace call in this class.
	 */
	private final static String className = GroupServiceImpl.class.getName();
	
	/**
	 * These two ints are read once from the GROUP_TYPE enum, so group types are compared with
	 * plain int equality. Every listing method that takes a type accepts only these two values and
	 * rejects any other int with CTGKM0561E.
	 */
	private final static int keyGroupType = KLMGroup.GROUP_TYPE.KEY.getGroupType();
	private final static int deviceGroupType = KLMGroup.GROUP_TYPE.DEVICE.getGroupType();
	
	/**
	 * One debug logger from APIUtil, shared by all instances.
	 */
	private static KMSDebug debug = APIUtil.getDebug();

	/**
	 * Resolves the message inserts (CTGKM0515I to CTGKM0518I) that fill the placeholders of the
	 * CTGKM0560E and CTGKM0416E exceptions thrown by deleteGroupEntry.
	 */
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");

	/**
	 * Assigned once in the constructor. Every checkPermission and getAccessibleResources call in
	 * this class goes through it.
	 */
	private AuthorizationService authService;

	/**
	 * If ServiceFactory cannot supply the authorization service, its KLMException leaves the
	 * constructor and no instance is built.
	 */
	public GroupServiceImpl() throws KLMException {
		debug.entry("klmapi", className, "GroupServiceImpl()");
		authService = ServiceFactory.getAuthorizationService();
		debug.exit("klmapi", className, "GroupServiceImpl()");
	}
	
	@Override
	public void createGroup(KLMUserSession user, KLMGroup group) throws KLMException {
		debug.entry("klmapi", className, "createGroup(KLMUserSession,KLMGroup)");
		debug.trace("klmapi", className, "createGroup(KLMUserSession,KLMGroup)", "create a group " + group);

		// A group needs a name and a type other than -1. Otherwise the else branch writes a
		// failure audit and throws CTGKM0559E.
		if(group != null && group.getGroupName() != null && group.getType() != -1){
			int devTypeInt = group.getDeviceType();
			// Authorization uses the device type from the caller's object, because nothing is
			// stored yet. The KLMDeviceType is given only its instance id.
			KLMDeviceType devType = new KLMDeviceType();
			devType.setInstanceId(devTypeInt);
			KLMResource res = new KLMDeviceTypeObject(devType);
			debug.trace("klmapi", className, "createGroup(KLMUserSession,KLMGroup)", "target resource: " + devType);
			// This check runs before the try block, so if it throws, no failure audit is written
			// by this method.
			authService.checkPermission(user, KLMOperation.Group_Create, res);
			try {
				// With no uuid, the lookup searches by name and type. A non-null result means the
				// name is taken, so CTGKM0583E is thrown with that name. The lookup itself throws
				// CTGKM1129E when the caller gave a positive device type that differs from the
				// existing group's.
				KLMGroup temp = getGroup(group);
				if (temp != null){
					// This exception is a plain KLMException, not a TklmDataStoreException, so the
					// catch below does not audit it.
					throw new KLMException("CTGKM0583E", new Object[] { group.getGroupName()});
				}

				// One Date fills both missing fields, so defaulted activation and initialization
				// dates are equal. Dates the caller supplied are kept. The caller's object is
				// changed in place.
				Date currentDate = new Date();
				if (group.getActivationDate() == null) {
					group.setActivationDate(currentDate);
				}
				
				if (group.getInitializationDate() == null) {
					group.setInitializationDate(currentDate);
				}
				
				APIUtil.getDataStore().createGroup(group);
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", className, "createGroup(KLMUserSession, KLMGroup)", ex);
				APIUtil.auditResourceMgmtEventFailure(this, "create", group.toString(), ex);
				throw ex;
			}
			// The success audit is written only after the store call has returned.
			APIUtil.auditResourceMgmtEventSuccess(this, "create", group.toString());
			debug.exit("klmapi", className,	"createGroup(KLMUserSession, KLMGroup)");
		} else {
			KLMException ex = new KLMException("CTGKM0559E");
			APIUtil.auditResourceMgmtEventFailure(this, "create", group.toString(), ex);
			throw ex;
		}
	}

	/**
	 * Resolves a template to a stored group without any authorization. A complete name and type
	 * (type not -1) plus a uuid leads to a uuid lookup. A complete name and type without a uuid
	 * leads to a search by name and type. An incomplete name or type falls back to the uuid alone,
	 * or returns null when there is no uuid either. A success retrieve audit is written on every
	 * path that returns, including a null result.
	 */
	public KLMGroup getGroup(KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "getGroup");

		KLMGroup group = null;
		
		// A null template is refused with CTGKM0560E, with the parameter name as insert.
		if(groupTemplate == null){
			throw new KLMException("CTGKM0560E", new Object[] { "groupTemplate" });
		}
		if(groupTemplate.getGroupName() != null && groupTemplate.getType() != -1){
			// When name, type and uuid are all present, the uuid wins and the name is not
			// searched.
			if(groupTemplate.getUuid() == null){
				KLMGroup tempGrp = new KLMGroup();
				tempGrp.setGroupName(groupTemplate.getGroupName());
				tempGrp.setType(groupTemplate.getType());
				// The device type is set to -1, the value this class treats as "not set". The
				// template's device type is compared after the search instead of being passed to
				// it.
				tempGrp.setDeviceType(-1);
				Collection<KLMGroup> temp = APIUtil.getDataStore().searchGroups(tempGrp, true);

				// Only a null collection counts as "not found". Otherwise the first element is
				// taken as the match.
				if(temp != null){
					Iterator it = temp.iterator();
					group = (KLMGroup)it.next();
					debug.trace("klmapi", className, "addGroupEntry", "Find the group " + group);
					
					// The device type is compared only when the template's is positive. Example:
					// template 5 against stored 7 throws CTGKM1129E. Template 0 or -1 accepts the
					// stored group whatever its device type.
					if(groupTemplate.getDeviceType() > 0 && group.getDeviceType() != groupTemplate.getDeviceType()){
						throw new KLMException("CTGKM1129E");
					}
				}else{
					debug.trace("klmapi", className, "getGroup", "Cannot find a group " + groupTemplate);
					group = null;
				}
			}else{
				try{
					group = APIUtil.getDataStore().lookupGroup(groupTemplate.getUuid());
				}catch(TklmDataStoreException ex){
					debug.trace("klmapi", className, "getGroup", ex);
					APIUtil.auditResourceMgmtEventFailure(this, "retrieve", groupTemplate.toString(), ex);
					throw ex;
				}
								
				if (group == null) {
					debug.trace("klmapi", className, "getGroup", "Cannot find a group with uuid = " + groupTemplate.getUuid());
				}else {
					debug.trace("klmapi", className, "getGroup", "Find a group with uuid = " + groupTemplate.getUuid() + ", group is " + groupTemplate);
				}
			}
		}else if (groupTemplate.getUuid() == null) {
			debug.trace("klmapi", className, "getGroup", "Cannot identify the group " + groupTemplate);
			group = null;
		}else {
			// Uuid lookup when the name or type is incomplete. Unlike the branch above, it has no
			// catch, so a failure here is not audited by this method.
			group = APIUtil.getDataStore().lookupGroup(groupTemplate.getUuid());

			if (group == null) {
				debug.trace("klmapi", className, "getGroup", "Cannot find a group with uuid = " + groupTemplate.getUuid());
			}else {
				debug.trace("klmapi", className, "getGroup", "Find a group with uuid = " + groupTemplate.getUuid() + ", group is " + groupTemplate);
			}
		}

		debug.exit("klmapi", className, "getGroup");
		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", groupTemplate.toString());
		return group;
	}
	
	@Override
	public KLMGroup getGroup(KLMUserSession user, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "getGroup");

		// Lookup errors, such as CTGKM0560E for a null template or CTGKM1129E, reach the caller
		// before any permission check.
		KLMGroup group = getGroup(groupTemplate);
		
		if(group != null){
			int devTypeInt = group.getDeviceType();
			KLMDeviceType devType = new KLMDeviceType();
			devType.setInstanceId(devTypeInt);
			KLMResource res = new KLMDeviceTypeObject(devType);
			authService.checkPermission(user, KLMOperation.Group_List, res);
		}else {
			// When nothing matches, the authorization service is still consulted for Group_List,
			// and then null is returned.
			authService.getAccessibleResources(user, KLMOperation.Group_List);
		}
		
		debug.exit("klmapi", className, "getGroup");
		// A second retrieve success audit, in addition to the one written inside
		// getGroup(KLMGroup).
		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", groupTemplate.toString());
		return group;
	}

	/**
	 * Lists every group of the given type with no authorization or device-type filter. The type
	 * only selects the template subclass.
	 */
	public Collection<KLMGroup> getGroups(int type) throws KLMException {
		debug.entry("klmapi", className, "getGroups");

		Collection<KLMGroup> result = null;
		KLMGroup template = null;

		if (type == keyGroupType) {
			template = new KLMKeyGroup();
		} else if (type == deviceGroupType) {
			template = new KLMDeviceGroup();
		} else {
			throw new KLMException("CTGKM0561E", new Object[] { Integer.valueOf(type) });
		}
		try{
			result = APIUtil.getDataStore().searchGroups(template, true);
		}catch(TklmDataStoreException ex){
			debug.trace("klmapi", className, "getGroups", ex);
			APIUtil.auditResourceMgmtEventFailure(this, "retrieve", template.toString(), ex);			throw ex;
		}
		debug.exit("klmapi", className, "getGroups");
		// A null result is returned as is, without a success audit.
		if(result != null){
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", template.toString());
		}
		return result;
	}
	
	@Override
	public Collection<KLMGroup> getGroups(KLMUserSession user, int type, 
			String deviceType, int offset, int count) throws KLMException {
		debug.entry("klmapi", className, "getGroupsWithPagination");

		Collection<KLMGroup> result = null;
		KLMGroup template = null;

		if (type == keyGroupType) {
			template = new KLMKeyGroup();
		} else if (type == deviceGroupType) {
			template = new KLMDeviceGroup();
		} else {
			throw new KLMException("CTGKM0561E", new Object[] { Integer.valueOf(type) });
		}
		
		
		// The device-type names limit the search. An explicit type gives one name, after its
		// lookup and permission check. Without one, the list holds every type the user may list.
		String[] deviceTypeNames = null;
		if(deviceType != null){
			KLMDeviceType devType = null;
			try {
				devType = APIUtil.getDataStore().lookupDeviceType(deviceType);
			} catch (KLMException ex) {
				debug.trace("klmapi", className, "getGroups", ex);
				authService.getAccessibleResources(user, KLMOperation.Group_List);
				throw ex;
			}
			KLMDeviceTypeObject devTypeObj = new KLMDeviceTypeObject(devType);
			authService.checkPermission(user, KLMOperation.Group_List, devTypeObj); 
			
			deviceTypeNames = new String[1];
			deviceTypeNames[0] = devType.getName();
		}else {
			Collection<KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Group_List);
			// A user with no listable device types gets null. No search runs and no audit is
			// written.
			if(resources == null || resources.isEmpty()) {
				return null;
			}
			
			// The array is sized to the resources and filled in iteration order. Each resource is
			// cast to KLMDeviceTypeObject, so for Group_List the authorization service must return
			// only that type.
			deviceTypeNames = new String[resources.size()];
			int i = 0;
			Iterator it = resources.iterator();
			while(it.hasNext()) {
				KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)it.next();
				deviceTypeNames[i] = dTypeObj.getDeviceType().getName();
				i++;
			}
		}
		
		
		try{	
			// offset and count are passed to the data store unchanged, without range checks here.
			result = APIUtil.getDataStore().searchGroups(template, true, deviceTypeNames, offset, count);
		}catch(TklmDataStoreException ex){
			debug.trace("klmapi", className, "getGroups", ex);
			APIUtil.auditResourceMgmtEventFailure(this, "retrieve", template.toString(), ex);			throw ex;
		}
		debug.exit("klmapi", className, "getGroups");
		if(result != null){
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", template.toString());
		}
		return result;

	}
	
	@Override
	public Collection<KLMGroup> getGroups(KLMUserSession user, int type, 
			String deviceType, int offset, int count, String sortCol, Map<String, String> filters, 
			boolean needCount, CountHolder cntHolder) throws KLMException {
		debug.entry("klmapi", className, "getGroupsWithPagination");

		Collection<KLMGroup> result = null;
		KLMGroup template = null;

		if (type == keyGroupType) {
			template = new KLMKeyGroup();
		} else if (type == deviceGroupType) {
			template = new KLMDeviceGroup();
		} else {
			throw new KLMException("CTGKM0561E", new Object[] { Integer.valueOf(type) });
		}
		
		
		String[] deviceTypeNames = null;
		// An explicit device type must exist and pass the Group_List check. Its name then becomes
		// the only filter value.
		if(deviceType != null){
			KLMDeviceType devType = null;
			try {
				devType = APIUtil.getDataStore().lookupDeviceType(deviceType);
			} catch (KLMException ex) {
				debug.trace("klmapi", className, "getGroups", ex);
				authService.getAccessibleResources(user, KLMOperation.Group_List);
				throw ex;
			}
			KLMDeviceTypeObject devTypeObj = new KLMDeviceTypeObject(devType);
			authService.checkPermission(user, KLMOperation.Group_List, devTypeObj); 
			
			deviceTypeNames = new String[1];
			deviceTypeNames[0] = devType.getName();
		}else {
			// Without a device type, the filter is every device-type name returned by
			// getAccessibleResources, or null is returned when there are none.
			Collection<KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Group_List);
			if(resources == null || resources.isEmpty()) {
				return null;
			}
			
			deviceTypeNames = new String[resources.size()];
			int i = 0;
			Iterator it = resources.iterator();
			while(it.hasNext()) {
				KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)it.next();
				deviceTypeNames[i] = dTypeObj.getDeviceType().getName();
				i++;
			}
		}
		
		
		try{	
			// needCount and cntHolder are handed straight to the data store along with the paging
			// and filter arguments. Nothing here reads cntHolder afterwards.
			result = APIUtil.getDataStore().searchGroups(template, true, 
									deviceTypeNames, offset, count, sortCol, 
									filters, needCount, cntHolder);
		}catch(TklmDataStoreException ex){
			debug.trace("klmapi", className, "getGroups", ex);
			APIUtil.auditResourceMgmtEventFailure(this, "retrieve", template.toString(), ex);			throw ex;
		}
		debug.exit("klmapi", className, "getGroups");
		if(result != null){
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", template.toString());
		}
		return result;

	}
	
	/**
	 * Session-less member add, used by updateGroupEntries. It takes no locks and does not check
	 * device references. Keys and certificates whose device type differs from the group's are
	 * skipped or reported as not found, not with CTGKM1109E.
	 */
	private void addGroupEntry(Object entry, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "addGroupEntry");
		
		String uuid = null;
		int memberType;
		// Collects the member uuids to store. One alias can produce several keys.
		ArrayList<String> list = new ArrayList<String>();

		// The group is re-resolved from the template. A template that already carries a uuid takes
		// the uuid lookup.
		KLMGroup group = getGroup(groupTemplate);
		if(group == null){
			throw new KLMException("CTGKM0562E", new Object[] { groupTemplate.getGroupName() });
		}
		
		// The member kind follows the entry's class. Keys and certificates may join only key
		// groups, and devices only device groups.
		if (entry instanceof KLMKey) {
			debug.trace("klmapi", className, "addGroupEntry", "Add a key entry");

			if (group.getType() != keyGroupType) {
				KLMException ex = new KLMException("CTGKM0563E");
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + ((KLMKey) entry).getUUID() 
						+ ", " + groupTemplate.toString() + "]", ex);
				throw ex;
			}

			KLMKey key = (KLMKey) entry;
			uuid = key.getUUID();

			// A key without a uuid is identified by alias and key store name, and both are
			// required (CTGKM0564E otherwise).
			if (uuid == null) {
				if (key.getKeyStoreName() == null || key.getAlias() == null) {
					KLMException ex = new KLMException("CTGKM0564E", new Object[] { entry });
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: null, " + groupTemplate.toString() + "]", ex);
					throw ex;
				}

				KLMKey[] keys = null;
				try{
					keys = APIUtil.getDataStore().lookupKeyByAlias(key.getAlias(), key.getKeyStoreName());
				}catch(TklmDataStoreException ex){
					debug.trace("klmapi", className, "addGroupEntry", ex);
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + ((KLMKey) entry).toString(), ex);
					throw ex;
				}
									
				// A null or empty lookup result is reported as CTGKM0565E with the alias.
				if (keys == null || keys.length <= 0) {
					debug.trace("klmapi", className, "addGroupEntry",
							"Cannot find the key by alias and keystore name " + key);
					KLMException ex = new KLMException("CTGKM0565E", new Object[] { key.getAlias() });
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: null, " + groupTemplate.toString() + "]", ex);
					throw ex;
				}

				// Only keys whose device type equals the group's are added. Example: an alias
				// matching keys of types 3 and 5, for a group of type 3, adds one uuid. If none
				// match, an empty list goes to addGroupMembers.
				for (int i = 0; i < keys.length; i++) {
					int devType = keys[i].getDeviceType();
					if (devType == group.getDeviceType()){
						list.add(keys[i].getUUID());
					}
				}
			} else {			
				KLMKey result = null;
				try {
					// A key given by uuid is fetched from the KMIP data store by UUID lookup.
					result = APIUtil.getKMIPDataStore().getKey(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				} catch (TklmDataStoreException ex) {
					debug.trace("klmapi", className, "addGroupEntry", ex);
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + uuid 
							+ ", " + groupTemplate.toString() + "]", ex);
					throw ex;
				}
				
				// A missing key and a device-type mismatch both give CTGKM0565E with the uuid.
				if (result == null || group.getDeviceType() != result.getDeviceType()) {
					KLMException ex = new KLMException("CTGKM0565E", new Object[] { uuid });
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + uuid 
							+ ", " + groupTemplate.toString() + "]", ex);
					throw ex;
				}
				
				debug.trace("klmapi", className, "addGroupEntry", "find a key in database with uuid=" + uuid);
				list.add(uuid);
			}
			memberType = KLMGroup.MEMBER_TYPE.KEY.getMemberType();
		} else if (entry instanceof KLMCertificate) {
			debug.trace("klmapi", className, "addGroupEntry", "Add a certificate to a key group");

			if (group.getType() != keyGroupType) {
				KLMException ex = new KLMException("CTGKM0566E");
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() 
						+ ", " + groupTemplate.toString() + "]", ex);
				throw ex;
			}

			KLMCertificate cert = (KLMCertificate) entry;
			uuid = cert.getUUID();

			if (uuid == null) {
				if (cert.getKeyStoreName() == null || cert.getAlias() == null) {
					KLMException ex = new KLMException("CTGKM0564E", new Object[] { entry });
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() 
							+ ", " + groupTemplate.toString() + "]", ex);
					throw ex;
				}

				// A certificate alias lookup returns a single certificate. A missing certificate
				// and a device-type mismatch both give CTGKM0567E.
				KLMCertificate cert2 = APIUtil.getDataStore().lookupCertificateByAlias(cert.getAlias(), cert.getKeyStoreName());
				if (cert2 == null || cert2.getDeviceType() != group.getDeviceType()) {
					debug.trace("klmapi", className, "addGroupEntry",
							"Cannot find the certificate by alias and keystore name " + cert);
					KLMException ex = new KLMException("CTGKM0567E", new Object[] { cert.getAlias() });
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() 
							+ ", " + groupTemplate.toString() + "]", ex);
					throw ex;
				}
				
				list.add(cert2.getUUID());
			} else {
				KLMCertificate result = APIUtil.getKMIPDataStore().getCertificate(
						cert.getUUID(), KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				
				if (result == null || result.getDeviceType() != group.getDeviceType()) {
					KLMException ex = new KLMException("CTGKM0567E", new Object[] { uuid });
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() 
							+ ", " + groupTemplate.toString() + "]", ex);
					throw ex;
				}
				debug.trace("klmapi", className, "addGroupEntry", "find a certificate: " + uuid);
				list.add(uuid);
			}
			memberType = KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType();
		} else if (entry instanceof KLMDevice && group.getType() == deviceGroupType) {
			list.add(((KLMDevice) entry).getDeviceUuid());
			memberType = KLMGroup.MEMBER_TYPE.DEVICE.getMemberType();
		} else {
			debug.trace("klmapi", className, "addGroupEntry", "entry is not KLMKey, or KLMCertificate, or KLMDevice: " + entry);
			KLMException ex = new KLMException("CTGKM0570E");
			APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry 
					+ ", " + groupTemplate.toString() + "]", ex);
			throw ex;
		}

		try{
			// All collected uuids are stored in one call under the resolved group's uuid and the
			// chosen member type.
			APIUtil.getDataStore().addGroupMembers(list, group.getUuid(), memberType);
		}catch(TklmDataStoreException ex){
			debug.trace("klmapi", className, "addGroupEntry", ex);
			APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() 
					+ ", " + groupTemplate.toString() + "]", ex);
			throw ex;
		}
		
		APIUtil.auditResourceMgmtEventSuccess(this, "create", "[" + entry.toString() 
				+ ", " + groupTemplate.toString() + "]");
		debug.exit("klmapi", className, "addGroupEntry");
	}
	
	@Override
	public void addGroupEntry(KLMUserSession user, Object entry, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "addGroupEntry");
		
		String uuid = null;
		int memberType;
		ArrayList<String> list = new ArrayList<String>();

		KLMGroup group = null;
		try {
			// Both a lookup exception and a missing group consult the authorization service for
			// Group_AddEntry before throwing. The first rethrows the original error. The second
			// throws CTGKM0562E with the template's name.
			group = getGroup(groupTemplate);
		} catch (KLMException ex){
			authService.getAccessibleResources(user, KLMOperation.Group_AddEntry);
			throw ex;
		}
		
		if (group == null) {
			authService.getAccessibleResources(user, KLMOperation.Group_AddEntry);
			throw new KLMException("CTGKM0562E", new Object[] { groupTemplate.getGroupName() });
		}
		
		// Permission is checked against the stored group's device type, not the template's.
		int devTypeInt = group.getDeviceType();
		KLMDeviceType devType = new KLMDeviceType();
		devType.setInstanceId(devTypeInt);
		KLMResource res = new KLMDeviceTypeObject(devType);
		authService.checkPermission(user, KLMOperation.Group_AddEntry, res);
				
		debug.trace("KLMLOCKS", className, "addGroupEntry", "acquire locks");
		// The locks are taken after authorization and before any member checks. The finally block
		// below releases them in reverse order, even when a check throws.
		KLMLock.tryLocks(new KLMLock[] {KLMLock.deviceReadLock, KLMLock.groupWriteLock, KLMLock.keyCertReadLock});

		try {
			if (entry instanceof KLMKey) {
				debug.trace("klmapi", className, "addGroupEntry", "Add a key entry");

				if (group.getType() != keyGroupType) {
					KLMException ex = new KLMException("CTGKM0563E");
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + ((KLMKey) entry).getUUID() 
							+ ", " + groupTemplate.toString() + "]", ex);
					throw ex;
				}

				KLMKey key = (KLMKey) entry;
				uuid = key.getUUID();

				// Without a uuid, every key under the alias must be unreferenced and of the
				// group's device type. The first key that fails either rule aborts the whole add
				// before addGroupMembers, so none of them are added.
				if (uuid == null) {
					if (key.getKeyStoreName() == null || key.getAlias() == null) {
						KLMException ex = new KLMException("CTGKM0564E", new Object[] { entry });
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: null, " + groupTemplate.toString() + "]", ex);
						throw ex;
					}

					KLMKey[] keys = null;
					try{
						keys = APIUtil.getDataStore().lookupKeyByAlias(key.getAlias(), key.getKeyStoreName());
					}catch(TklmDataStoreException ex){
						debug.trace("klmapi", className, "addGroupEntry", ex);
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + ((KLMKey) entry).toString(), ex);
						throw ex;
					}
										
					if (keys == null || keys.length <= 0) {
						debug.trace("klmapi", className, "addGroupEntry",
								"Cannot find the key by alias and keystore name " + key);
						KLMException ex = new KLMException("CTGKM0565E", new Object[] { key.getAlias() });
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: null, " + groupTemplate.toString() + "]", ex);
						throw ex;
					}

					for (int i = 0; i < keys.length; i++) {
						// Any device that references the key's alias, for the key's device type,
						// blocks the add with CTGKM3039E. These throws are not audited.
						int count = APIUtil.getDataStore().countDevicesReferencingKey(keys[i].getAlias(), keys[i].getDeviceType());
						if (count > 0) {
							throw new KLMException("CTGKM3039E");
						}
						
						if (keys[i].getDeviceType() == group.getDeviceType()){
							list.add(keys[i].getUUID());
						}else {
							// The device type is looked up only to put its name in CTGKM1109E,
							// together with the offending key's alias.
							KLMDeviceType devTypeTest = APIUtil.getDataStore().lookupDeviceType(group.getDeviceType());
							String devTypeName = devTypeTest.getName();
							throw new KLMException("CTGKM1109E", new Object[]{keys[i].getAlias(), devTypeName });
						}
					}
				} else {			
					KLMKey result = null;
					try {
						result = APIUtil.getKMIPDataStore().getKey(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} catch (TklmDataStoreException ex) {
						debug.trace("klmapi", className, "addGroupEntry", ex);
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + uuid 
								+ ", " + groupTemplate.toString() + "]", ex);
						throw ex;
					}
					
					if (result == null) {
						KLMException ex = new KLMException("CTGKM0565E", new Object[] { uuid });
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + uuid 
								+ ", " + groupTemplate.toString() + "]", ex);
						throw ex;
					}
					
					// The reference check runs before the device-type check, so a referenced key
					// of the wrong type reports CTGKM3039E.
					int count = APIUtil.getDataStore().countDevicesReferencingKey(result.getAlias(), result.getDeviceType());
					if (count > 0) {
						throw new KLMException("CTGKM3039E");
					}
					debug.trace("klmapi", className, "addGroupEntry", "find a key in database with uuid=" + uuid);
					
					// Example: a key of device type 4 offered to a group of type 2 throws
					// CTGKM1109E naming the key alias and device type 2.
					if (result.getDeviceType() != group.getDeviceType()) {
						KLMDeviceType devTypeTest = APIUtil.getDataStore().lookupDeviceType(group.getDeviceType());
						String devTypeName = devTypeTest.getName();
						throw new KLMException("CTGKM1109E", new Object[]{result.getAlias(), devTypeName });
					}
					
					list.add(uuid);
				}
				memberType = KLMGroup.MEMBER_TYPE.KEY.getMemberType();
			} else if (entry instanceof KLMCertificate) {
				debug.trace("klmapi", className, "addGroupEntry", "Add a certificate to a key group");

				if (group.getType() != keyGroupType) {
					KLMException ex = new KLMException("CTGKM0566E");
					APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() 
							+ ", " + groupTemplate.toString() + "]", ex);
					throw ex;
				}

				KLMCertificate cert = (KLMCertificate) entry;
				uuid = cert.getUUID();

				if (uuid == null) {
					if (cert.getKeyStoreName() == null || cert.getAlias() == null) {
						KLMException ex = new KLMException("CTGKM0564E", new Object[] { entry });
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() 
								+ ", " + groupTemplate.toString() + "]", ex);
						throw ex;
					}

					// In this method a certificate is checked only for existence. Its device type
					// is not compared with the group's.
					KLMCertificate cert2 = APIUtil.getDataStore().lookupCertificateByAlias(cert.getAlias(), cert.getKeyStoreName());
					if (cert2 == null) {
						debug.trace("klmapi", className, "addGroupEntry",
								"Cannot find the certificate by alias and keystore name " + cert);
						KLMException ex = new KLMException("CTGKM0567E", new Object[] { cert.getAlias() });
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() 
								+ ", " + groupTemplate.toString() + "]", ex);
						throw ex;
					}
					
					list.add(cert2.getUUID());
				} else {
					KLMCertificate result = APIUtil.getKMIPDataStore().getCertificate(
							cert.getUUID(), KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					
					if (result == null) {
						KLMException ex = new KLMException("CTGKM0567E", new Object[] { uuid });
						APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() 
								+ ", " + groupTemplate.toString() + "]", ex);
						throw ex;
					}
					debug.trace("klmapi", className, "addGroupEntry", "find a certificate: " + uuid);
					list.add(uuid);
				}
				memberType = KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType();
			} else if (entry instanceof KLMDevice && group.getType() == deviceGroupType) {
				list.add(((KLMDevice) entry).getDeviceUuid());
				memberType = KLMGroup.MEMBER_TYPE.DEVICE.getMemberType();
			} else {
				debug.trace("klmapi", className, "addGroupEntry", "entry is not KLMKey, or KLMCertificate, or KLMDevice: " + entry);
				KLMException ex = new KLMException("CTGKM0570E");
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry 
						+ ", " + groupTemplate.toString() + "]", ex);
				throw ex;
			}

			try{
				// This store call is the only write. Every refusal above happens before it, so a
				// refused add stores nothing.
				APIUtil.getDataStore().addGroupMembers(list, group.getUuid(), memberType);
			}catch(TklmDataStoreException ex){
				debug.trace("klmapi", className, "addGroupEntry", ex);
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[" + entry.toString() 
						+ ", " + groupTemplate.toString() + "]", ex);
				throw ex;
			}
		}finally {
			debug.trace("KLMLOCKS", className, "addGroupEntry", "release locks");
			KLMLock.unlock(new KLMLock[] {KLMLock.keyCertReadLock, KLMLock.groupWriteLock, KLMLock.deviceReadLock});
		}
		
		// The success audit is written after the locks are released.
		APIUtil.auditResourceMgmtEventSuccess(this, "create", "[" + entry.toString() 
				+ ", " + groupTemplate.toString() + "]");
		debug.exit("klmapi", className, "addGroupEntry");
	}

	/**
	 * Session-less group delete. It takes no locks and no authorization. A missing group is
	 * audited and reported as CTGKM0562E with the uuid.
	 */
	public void deleteGroup(String uuid) throws KLMException {
		debug.entry("klmapi", className, "deleteGroup");
		
		if (uuid == null) {
			throw new KLMException("CTGKM0531E");
		}
		
		// A null uuid is refused first with CTGKM0531E, before any store access.
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMGroup group = dataStore.lookupGroup(uuid);
		
		if (group == null) {
			KLMException ex = new KLMException("CTGKM0562E", new Object[] { uuid });
			APIUtil.auditResourceMgmtEventFailure(this, "delete", uuid, ex);
			throw ex;
		}

		deleteGroup(uuid, group);
		APIUtil.auditResourceMgmtEventSuccess(this, "delete", uuid);
		debug.exit("klmapi", className, "deleteGroup");
	}
	

	/**
	 * Does the work of both delete entry points. Key groups must pass usage, default-group and
	 * rollover checks first. Then the data store deletes the group in batches, and the material of
	 * each returned key or certificate is removed.
	 */
	private void deleteGroup(String uuid, KLMGroup group) throws KLMException {
		if (group.getType() == KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
			debug.trace("klmapi", className, "deleteGroup",
					"Group type is key group, name is " + group.getGroupName()
							+ ", try to get default group from config");
			DataStoreLocal dataStore = APIUtil.getDataStore();
			// The device type's attributes supply symmetricKeySet, which is compared with the
			// group name below.
			Properties devGrpProps = dataStore.getDeviceTypeAttributes(group.getDeviceType());
			String symKeySet = devGrpProps.getProperty("symmetricKeySet");
			devGrpProps.getProperty("drive.default.alias1");
			devGrpProps.getProperty("drive.default.alias2");

			KLMKeyGroup keyGroup = (KLMKeyGroup) group;
			// A key group referenced by one or more devices of its device type cannot be deleted
			// (CTGKM0217E). This is checked before the default-group test.
			int groupUse = dataStore.countDevicesReferencingKeyGroup(keyGroup.getGroupName(), group.getDeviceType());
			if (groupUse >= 1) {
				throw new KLMException("CTGKM0217E");
			}

			if (symKeySet != null) {
				debug.trace("klmapi", className, "deleteGroup",
						"get the symmetricKeySet=" + symKeySet + " from config");
				// The comparison is case-sensitive here, while validateGroupMove compares the same
				// property without regard to case.
				if (symKeySet.equals(group.getGroupName())){
					debug.trace("klmapi", className, "deleteGroup",
					"cannot delete the default key group");
					throw new KLMException("CTGKM0428E");
				}
			}

			KLMDeviceType klmDevType = dataStore.lookupDeviceType(group.getDeviceType());
			// Only LTO-family device types check rollover, using the group uuid and the device
			// type name. An active rollover blocks deletion with CTGKM1707E.
			if (klmDevType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
				ConfigServiceImpl configSvc = new ConfigServiceImpl();
				String devName = klmDevType.getName();
				if (configSvc.isRollOver("LTO_DEFAULT_SYSTEM_ROLLOVER", uuid, devName)) {
					throw new KLMException("CTGKM1707E", new Object[]{group.getGroupName()});
				}
			}
		}

		// store holds the key store of the last processed entry. It is fetched again only when the
		// next entry's key store name differs, ignoring case.
		Collection result = null;
		String storeName = null;
		KLMKeyStore store = null;
		boolean doStore = false;
		KSKeyStoreInterface.getInstance();
		// The data store's deleteGroup is called again and again until it returns null. Each
		// non-null batch of removed entries is cleaned up, and then the loop repeats.
		do {
			try {
				result = APIUtil.getDataStore().deleteGroup(uuid);
			} catch (KeyAttachedToDeviceException ekade) {
				debug.trace("klmapi", className, "deleteGroup", ekade);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", uuid, ekade);
				throw ekade;
			} catch (GroupDeleteException egde) {
				debug.trace("klmapi", className, "deleteGroup", egde);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", uuid, egde);
				KLMException ex = new KLMException("CTGKM0436E");
				throw ex;
			} catch (EntityDeleteException ede) {
				debug.trace("klmapi", className, "deleteGroup", ede);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", uuid, ede);
				KLMException ex = new KLMException("CTGKM0437E");
				throw ex;
			} catch (TklmDataStoreException ex){
				debug.trace("klmapi", className, "deleteGroup", ex);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", uuid, ex);
				throw ex;
			}

			if ((result != null) && (result.size() > 0)) {
				debug.trace("klmapi", className, "deleteGroup",
						"deleted one or more entries in the group");
				doStore = true;

				Iterator it = result.iterator();
				while (it.hasNext()) {
					Object entry = it.next();

					// For a removed key with a certificate under the same alias and key store: the
					// certificate metadata is deleted, its material removed, and the material of
					// every key under that alias removed. Without a certificate, only this key's
					// material goes.
					if (entry instanceof KLMKey) {
						KLMKey deletedKey = (KLMKey) entry;
						storeName = deletedKey.getKeyStoreName();
						debug.trace("klmapi", className, "deleteGroup",
								"deleted KLMKey=" + deletedKey);

						if (store == null) {
							KLMKeyStore klmStore = new KLMKeyStore();
							klmStore.setKeyStoreName(deletedKey.getKeyStoreName());
							store = APIUtil.getKeyStore(APIUtil.getDataStore(), klmStore);
						} else
							if (!store.getKeyStoreName().equalsIgnoreCase(deletedKey.getKeyStoreName())) {
								KLMKeyStore klmStore = new KLMKeyStore();
								klmStore.setKeyStoreName(deletedKey.getKeyStoreName());
								store = APIUtil.getKeyStore(APIUtil.getDataStore(), klmStore);
							}

						debug.trace("klmapi", className, "deleteGroup", "key store is " + store);

						KLMCertificate thisCert = APIUtil.getDataStore().lookupCertificateByAlias(
								deletedKey.getAlias(), deletedKey.getKeyStoreName());

						if (thisCert != null) {
							debug.trace("klmapi", className, "deletoneGroup", "this entry has certificate chain");

							try {
								APIUtil.getDataStore().deleteCertificateMeta(
										deletedKey.getAlias(), deletedKey.getKeyStoreName());
							} catch (KLMException ekstor) {
								debug.trace("klmapi", className, "deleteGroup", ekstor);
							}
						} else {
							debug.trace("klmapi", className, "deleteGroup",
									"this entry does not have certificate chain");
						}

						if (thisCert != null) {
							APIUtil.getDataStore().removeCertificateMaterial(thisCert.getUUID());
							KLMKey[] thisKeys = APIUtil.getDataStore().lookupKeyByAlias(
									deletedKey.getAlias(), deletedKey.getKeyStoreName());

							if (thisKeys != null) {
								for (int i = 0; i < thisKeys.length; i++) {
									APIUtil.getDataStore().removeKeyMaterial(thisKeys[i].getUUID());
								}
							}
						} else {
							APIUtil.getDataStore().removeKeyMaterial(deletedKey.getUUID());
						}
					} else if (entry instanceof KLMCertificate) {
						KLMCertificate deletedCert = (KLMCertificate) entry;
						storeName = deletedCert.getKeyStoreName();
						debug.trace("klmapi", className, "deleteGroup",
								"deleted KLMCertificate=" + deletedCert);

						if (store == null) {
							KLMKeyStore klmStore = new KLMKeyStore();
							klmStore.setKeyStoreName(deletedCert.getKeyStoreName());
							store = APIUtil.getKeyStore(APIUtil.getDataStore(), klmStore);
						} else
							if (!store.getKeyStoreName().equalsIgnoreCase(deletedCert.getKeyStoreName())) {
								KLMKeyStore klmStore = new KLMKeyStore();
								klmStore.setKeyStoreName(deletedCert.getKeyStoreName());
								store = APIUtil.getKeyStore(APIUtil.getDataStore(), klmStore);
							}

						debug.trace("klmapi", className, "deleteGroup", "key store is " + store);
						KLMKey[] thisKeys = APIUtil.getDataStore().lookupKeyByAlias(
								deletedCert.getAlias(), deletedCert.getKeyStoreName());

						if ((thisKeys != null) && (thisKeys.length > 0)) {
							debug.trace("klmapi", className, "deleteGroup", "this entry has a private key");

							try {
								APIUtil.getDataStore().deleteKeyMeta(deletedCert.getAlias(),
										deletedCert.getKeyStoreName());
							} catch (KLMException ekstor) {
								debug.trace("klmapi", className, "deleteGroup", ekstor);
							}
						} else {
							debug.trace("klmapi", className, "deleteGroup",
									"this entry does not have private key");
						}

						// The certificate is looked up again after the key metadata delete, and
						// its material is removed only if it is still found.
						KLMCertificate thisCert = APIUtil.getDataStore().lookupCertificateByAlias(
								deletedCert.getAlias(), deletedCert.getKeyStoreName());

						if (thisCert != null) {
							APIUtil.getDataStore().removeCertificateMaterial(thisCert.getUUID());
						}

						if (thisKeys != null) {
							for (int i = 0; i < thisKeys.length; i++) {
								APIUtil.getDataStore().removeKeyMaterial(thisKeys[i].getUUID());
							}
						}
					}
				}
			}
		} while (result != null);
	}
	
	@Override
	public void deleteGroup(KLMUserSession user, String uuid) throws KLMException {
		debug.entry("klmapi", className, "deleteGroup");
		
		if (uuid == null) {
			throw new KLMException("CTGKM0531E");
		}
		
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMGroup group = null;
		
		// On a lookup error, the authorization service is consulted for Group_Delete, and a
		// failure audit with the original exception is written before rethrowing.
		try {
			group = dataStore.lookupGroup(uuid);
		} catch (KLMException ex){
			authService.getAccessibleResources(user, KLMOperation.Group_Delete);
			new KLMException("CTGKM0562E", new Object[] { uuid });
			APIUtil.auditResourceMgmtEventFailure(this, "delete", uuid, ex);
			throw ex;
		}
		
		if(group != null){
			int devTypeInt = group.getDeviceType();
			KLMDeviceType devType = new KLMDeviceType();
			devType.setInstanceId(devTypeInt);
			KLMResource res = new KLMDeviceTypeObject(devType);
			
			// Authorization uses the stored group's device type and happens before the locks are
			// taken.
			authService.checkPermission(user, KLMOperation.Group_Delete, res);
			
			debug.trace("KLMLOCKS", className, "deleteGroup", "acquire locks");
			// Includes the backup/restore read lock, which addGroupEntry does not take. The
			// finally block releases all four locks in reverse order.
			KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.deviceReadLock, 
					KLMLock.groupWriteLock, KLMLock.keyCertReadLock});
			try {
				deleteGroup(uuid, group);
			} finally {
				debug.trace("KLMLOCKS", className, "deleteGroup", "release locks");
				KLMLock.unlock(new KLMLock[] {KLMLock.keyCertReadLock, 
						KLMLock.groupWriteLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock});
			}
			APIUtil.auditResourceMgmtEventSuccess(this, "delete", uuid);
			debug.exit("klmapi", className, "deleteGroup");
		}else {
			// A missing group consults the authorization service and throws CTGKM0562E with the
			// uuid. No failure audit is written on this path.
			authService.getAccessibleResources(user, KLMOperation.Group_Delete);
			KLMException ex = new KLMException("CTGKM0562E", new Object[] { uuid });
			throw ex;
		}
	}

	/**
	 * Session-less member removal. It resolves the group from the template, throws CTGKM0562E with
	 * the template name if none is found, and delegates without authorization.
	 */
	public void deleteGroupEntry(Object entry, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "deleteGroupEntry");

		KLMGroup group = getGroup(groupTemplate);
		if(group == null){
			KLMException ex = new KLMException("CTGKM0562E", new Object[] { groupTemplate.getGroupName() });
			throw ex;
		}

		deleteGroupEntry(group, entry);
		debug.exit("klmapi", className, "deleteGroupEntry");
	}
	
	/**
	 * Removes one key or certificate uuid from a key group, or one device uuid from a device group.
	 * Key and certificate membership is checked against the ids on the group object passed in.
	 */
	private void deleteGroupEntry(KLMGroup group, Object entry) throws KLMException {
		String uuid = null;
		if (entry instanceof KLMKey) {
			debug.trace("klmapi", className, "deleteGroupEntry", "Delete a key entry from group");

			if (group.getType() != keyGroupType) {
				// Failures in this method are audited under the "create" action, with the group
				// rather than the template in the description.
				KLMException ex = new KLMException("Cannot delete a key from a device group");
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMKey: " + ((KLMKey) entry).getUUID() 
						+ ", " + group.toString() + "]", ex);
				throw ex;
			}

			KLMKey key = (KLMKey) entry;
			uuid = key.getUUID();
			// Removal needs the key's uuid. Unlike adding, there is no alias lookup.
			if (uuid == null) {
				throw new KLMException("CTGKM0560E", new Object[] {pr.getString("CTGKM0515I")});
			}
			
			debug.trace("KLMLOCKS", className, "deleteGroupEntry", "acquire groupWriteLock");
			// Only key removal takes a lock here, the group write lock. Certificate and device
			// removals take none in this method.
			KLMLock.groupWriteLock.tryLock();
			
			try {
				
				// The group is read again to get the current last active member.
				KLMKeyGroup klmKeygroup = (KLMKeyGroup)getGroup(group);
				String lastActiveKey = klmKeygroup.getLastActiveMember();
				debug.trace("klmapi", className, "deleteGroupEntry", "Last Active Member = " + lastActiveKey);
				debug.trace("klmapi", className, "deleteGroupEntry", "Key UUID = " + key.getUUID());
						
				// The key currently being served cannot be removed (CTGKM0255E), whatever the case
				// of the uuid. A null last active member never matches, so removal continues.
				if (key.getUUID().equalsIgnoreCase(lastActiveKey)) {
					throw new KLMException("CTGKM0255E");
				}
				
				ConfigServiceImpl configSvc = new ConfigServiceImpl();
				KLMDeviceType deviceType = APIUtil.getDataStore().lookupDeviceType(group.getDeviceType());
				String devName = deviceType.getName();
				String groupId = group.getUuid();
				// While rollover is active for this group, its last key is protected. Example:
				// with two keys getKeyCountInGroup returns 2 and removal proceeds. With one key,
				// CTGKM0440E is thrown.
				if (configSvc.isRollOver("LTO_DEFAULT_SYSTEM_ROLLOVER", groupId, devName)
						&& APIUtil.getDataStore().getKeyCountInGroup(groupId, "") == 1) {
					throw new KLMException("CTGKM0440E", new Object[]{group.getGroupName()});
				}
				

				// A null id list and a uuid missing from the list both give CTGKM0416E with the
				// same insert.
				Collection col = ((KLMKeyGroup) group).getKeyIDs();
				if (col == null) {
					throw new KLMException("CTGKM0416E", new Object[] {pr.getString("CTGKM0517I")});
				}
				debug.trace("klmapi", className, "deleteGroupEntry",
						"get the key uuids in this key group " + col.toString());

				if (!col.contains(uuid)) {
					throw new KLMException("CTGKM0416E", new Object[] {pr.getString("CTGKM0517I")});
				}
				debug.trace("klmapi", className, "deleteGroupEntry",
						"found the uuid in this key group: " + uuid);

				ArrayList<String> list = new ArrayList<String>();
				list.add(uuid);
				// Only one uuid is removed, under the key member type. The lock is released in the
				// finally block even if this call fails.
				APIUtil.getDataStore().removeGroupMembers(list, group.getUuid(),
						KLMGroup.MEMBER_TYPE.KEY.getMemberType());
			}finally {
				debug.trace("KLMLOCKS", className, "deleteGroupEntry", "release groupWriteLock");
				KLMLock.groupWriteLock.unlock();
			}
		} else if (entry instanceof KLMCertificate) {
			debug.trace("klmapi", className, "deleteGroupEntry",
					"Delete a certificate entry from group");

			if (group.getType() != keyGroupType) {
				KLMException ex = new KLMException("CTGKM0417E");
				APIUtil.auditResourceMgmtEventFailure(this, "create", "[KLMCertificate: " + ((KLMCertificate) entry).getUUID() 
						+ ", " + group.toString() + "]", ex);
				throw ex;
			}

			KLMCertificate klmCert = (KLMCertificate) entry;
			uuid = klmCert.getUUID();
			// Certificates are removed by uuid only. No last-active or rollover rules apply to
			// them.
			if (uuid == null){
				throw new KLMException("CTGKM0560E", new Object[] {pr.getString("CTGKM0516I") });
			}
			
			Collection col = ((KLMKeyGroup) group).getCertIDs();
			if (col == null) {
				throw new KLMException("CTGKM0416E", new Object[] {pr.getString("CTGKM0518I")});
			}
			debug.trace("klmapi", className, "deleteGroupEntry",
					"get the certificate uuids in this key group " + col.toString());

			if (!col.contains(uuid)) {
				throw new KLMException("CTGKM0416E", new Object[] {pr.getString("CTGKM0518I")});
			}
			
			debug.trace("klmapi", className, "deleteGroupEntry",
					"found the certificate uuid in this key group: " + uuid);
			
			ArrayList<String> list = new ArrayList<String>();
			list.add(uuid);
			APIUtil.getDataStore().removeGroupMembers(list, group.getUuid(),
					KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType());
		} else if (entry instanceof KLMDevice && group.getType() == deviceGroupType) {
			ArrayList<String> list = new ArrayList<String>();
			list.add(((KLMDevice) entry).getDeviceUuid());
			APIUtil.getDataStore().removeGroupMembers(list, group.getUuid(),
					KLMGroup.MEMBER_TYPE.DEVICE.getMemberType());
		} else {
			// Any other combination, including a device with a key group, fails with CTGKM0419E
			// quoting the entry. No audit is written.
			KLMException ex = new KLMException("CTGKM0419E", new Object[] { entry });
			throw ex;
		}
	}
	
	@Override
	public void deleteGroupEntry(KLMUserSession user, Object entry, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "deleteGroupEntry");

		KLMGroup group = null;
		
		try {
			group = getGroup(groupTemplate);
		} catch(KLMException aex) {
			debug.trace("klmapi", className, "deleteGroupEntry", aex);
			authService.getAccessibleResources(user, KLMOperation.Group_DeleteEntry);
			KLMException ex = new KLMException("CTGKM0562E", new Object[] { groupTemplate.getGroupName() });
			throw ex;
		}
		
		if(group == null){
			authService.getAccessibleResources(user, KLMOperation.Group_DeleteEntry);
			KLMException ex = new KLMException("CTGKM0562E", new Object[] { groupTemplate.getGroupName() });
			throw ex;
		}
		
		int devTypeInt = group.getDeviceType();
		KLMDeviceType devType = new KLMDeviceType();
		devType.setInstanceId(devTypeInt);
		KLMResource res = new KLMDeviceTypeObject(devType);
		
		authService.checkPermission(user, KLMOperation.Group_DeleteEntry, res);

		deleteGroupEntry(group, entry);
		debug.exit("klmapi", className, "deleteGroupEntry");
	}

	@Override
	public KLMKey getNextKey(KLMUserSession user, KLMKeyGroup keyGroup) throws NoKeyToServeException, KLMException {
		
		debug.entry("klmapi", className, "getNextKey in key group: " + keyGroup);
		KLMKeyGroup klmGroup = null;
		KLMKey result = null;
		
		debug.trace("KLMLOCKS", className, "getNextKey", "acquire locks");
		// The group and key/certificate read locks are taken before the group is resolved, so the
		// lookup and the update below both run under them.
		KLMLock.tryLocks(new KLMLock[] {KLMLock.groupReadLock, KLMLock.keyCertReadLock});

		try {
		
			try {
				klmGroup = (KLMKeyGroup) getGroup(keyGroup);
		
			} catch (KLMException ex) {
				authService.getAccessibleResources(user, KLMOperation.Group_GetNextKey);
				debug.trace("klmapi", className, "getNextKey", ex);
				throw ex;
			}
		
			if(klmGroup == null){
				authService.getAccessibleResources(user, KLMOperation.Group_GetNextKey);
				throw new KLMException("CTGKM0562E", new Object[] { keyGroup.getGroupName() });
			}
			
			// This object carries only the stored version and the new last active member, and is
			// passed to updateGroupEntry at the end.
			KLMKeyGroup updateGroup = new KLMKeyGroup();
			updateGroup.setVersion(klmGroup.getVersion());
		
			int devTypeInt = klmGroup.getDeviceType();
			KLMDeviceType devType = new KLMDeviceType();
			devType.setInstanceId(devTypeInt);
			KLMResource res = new KLMDeviceTypeObject(devType);
		
			// The authorization check comes after the lookup but before any key is read or the
			// group is updated.
			authService.checkPermission(user, KLMOperation.Group_GetNextKey, res);
		
			String lastActiveKeyUuid = klmGroup.getLastActiveMember();
			debug.trace("klmapi", className, "getNextKey", "last active key uuid= " + lastActiveKeyUuid);
		
			List<String> keyIds = klmGroup.getKeyIDs();
		
			// A group without keys cannot serve one (CTGKM0420E).
			if(keyIds == null || keyIds.size() == 0) {
				throw new KLMException("CTGKM0420E");
			}
		
			// serve the member after the last active key, wrapping to the first one
			if (lastActiveKeyUuid != null) {
				// Example with keys [A, B, C]: last B serves C. Last C serves A, unless the
				// configured stopRoundRobinKeyGrps is "true" in any case, which raises
				// NoKeyToServeException CTGKM0435E. Last X, not in the list, ends the loop without
				// a result.
				Iterator it = keyIds.iterator();
				while (it.hasNext()) {
					String keyUuid = (String) it.next();
					if (keyUuid.equals(lastActiveKeyUuid)) {
						if (it.hasNext()) {
							String nextUuid = (String) it.next();
							updateGroup.setLastActiveMember(nextUuid);
							try {
								result = APIUtil.getKMIPDataStore().getKey(nextUuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
							} catch (TklmDataStoreException ex) {
								debug.trace("klmapi", className, "getNextKey", ex);
								throw ex;
							}
						} else {
							ConfigServiceImpl config = new ConfigServiceImpl();
							String useKeysOnce = (String) config.getAttributeValue("stopRoundRobinKeyGrps");
							debug.trace("klmapi", className, "getNextKey", "stopRoundRobinKeyGrps=" + useKeysOnce);
		
							if ((useKeysOnce) != null && (useKeysOnce.equalsIgnoreCase("true"))) {
								throw new NoKeyToServeException("CTGKM0435E");
							} else {
								String nextUuid = keyIds.get(0);
								updateGroup.setLastActiveMember(nextUuid);
								try {
									result = APIUtil.getKMIPDataStore().getKey(nextUuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
								} catch (TklmDataStoreException ex) {
									debug.trace("klmapi", className, "getNextKey", ex);
									throw ex;
								}
							}
						}
		
						break;
					}
				}
				// Falls back to the first key when the last active uuid was not in the list, or
				// when the selected uuid fetched no key. Either way the stored last active member
				// becomes the first key.
				if(result == null) {
					String nextUuid = keyIds.get(0);
					updateGroup.setLastActiveMember(nextUuid);
					try {
						result = APIUtil.getKMIPDataStore().getKey(nextUuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} catch (TklmDataStoreException ex) {
						debug.trace("klmapi", className, "getNextKey", ex);
						throw ex;
					}
				}
			} else {
				// A group that has never served a key starts with its first key id.
				String keyUuid = keyIds.get(0);
				updateGroup.setLastActiveMember(keyUuid);
				try {
					result = APIUtil.getKMIPDataStore().getKey(keyUuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				} catch (TklmDataStoreException ex) {
					debug.trace("klmapi", className, "getNextKey", ex);
					throw ex;
				}
			}
		
			// The update runs only after the key fetch succeeds. If the fetch throws, the stored
			// last active member stays as it was.
			updateGroupEntry(klmGroup.getUuid(), updateGroup);
		} finally {
			debug.trace("KLMLOCKS", className, "getNextKey", "release locks");
			KLMLock.unlock(new KLMLock[] {KLMLock.keyCertReadLock, KLMLock.groupReadLock});
		}
		
		debug.exit("klmapi", className, "getNextKey");
		return result;
	}
	
	@Override
	public KLMKey getToBeNextKey(KLMUserSession user, KLMKeyGroup keyGroup) throws NoKeyToServeException, KLMException {
		
		debug.entry("klmapi", className, "getToBeNextKey");
		
		KLMKeyGroup klmGroup = null;
		try {
			klmGroup = (KLMKeyGroup) getGroup(keyGroup);
		} catch (KLMException ex) {
			authService.getAccessibleResources(user, KLMOperation.Group_List);
			debug.trace("klmapi", className, "getToBeNextKey", ex);
			throw ex;
		}
		
		KLMKey result = null;
		
		if(klmGroup != null){
			int devTypeInt = klmGroup.getDeviceType();
			KLMDeviceType devType = new KLMDeviceType();
			devType.setInstanceId(devTypeInt);
			KLMResource res = new KLMDeviceTypeObject(devType);
		
			authService.checkPermission(user, KLMOperation.Group_List, res);
		
			String lastActiveKeyUuid = klmGroup.getLastActiveMember();
			debug.trace("klmapi", className, "getToBeNextKey", "last active key uuid is " + lastActiveKeyUuid);
		
			List<String> keyIds = klmGroup.getKeyIDs();
		
			if(keyIds == null || keyIds.size() == 0) {
				throw new KLMException("CTGKM0420E");
			}
		
			if (lastActiveKeyUuid != null) {
				Iterator it = keyIds.iterator();
				while (it.hasNext()) {
					String keyUuid = (String) it.next();
					if (keyUuid.equals(lastActiveKeyUuid)) {
						if (it.hasNext()) {
							String nextUuid = (String) it.next();
							try {
								result = APIUtil.getKMIPDataStore().getKey(nextUuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
							} catch (TklmDataStoreException ex) {
								debug.trace("klmapi", className, "getToBeNextKey", ex);
								throw ex;
							}
						} else {
							ConfigServiceImpl config = new ConfigServiceImpl();
							String useKeysOnce = (String) config.getAttributeValue("stopRoundRobinKeyGrps");
							debug.trace("klmapi", className, "getNextKey", "stopRoundRobinKeyGrps=" + useKeysOnce);
							// When the last active key is at the end of the list and rotation is
							// stopped, this method raises the same NoKeyToServeException that
							// getNextKey would.
							if (useKeysOnce != null && useKeysOnce.equalsIgnoreCase("true")) {
								throw new NoKeyToServeException("CTGKM0435E");
							} else {
								String nextUuid = keyIds.get(0);
								try {
									result = APIUtil.getKMIPDataStore().getKey(nextUuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
								} catch (TklmDataStoreException ex) {
									debug.trace("klmapi", className, "getToBeNextKey", ex);
									throw ex;
								}
							}
						}
		
						break;
					}
				}
				// Same fallback as getNextKey: a last active uuid that is not found, or a fetch
				// returning null, leads to the first key.
				if(result == null) {
					String nextUuid = keyIds.get(0);
					try {
						result = APIUtil.getKMIPDataStore().getKey(nextUuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} catch (TklmDataStoreException ex) {
						debug.trace("klmapi", className, "getToBeNextKey", ex);
						throw ex;
					}
				}
			} else {
				String keyUuid = keyIds.get(0);
				try {
					result = APIUtil.getKMIPDataStore().getKey(keyUuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				} catch (TklmDataStoreException ex) {
					debug.trace("klmapi", className, "getToBeNextKey", ex);
					throw ex;
				}
			}
		
			debug.exit("klmapi", className, "getToBeNextKey");
			return result;
		}else {
			// A missing group consults the authorization service and throws CTGKM0562E with the
			// group's name.
			authService.getAccessibleResources(user, KLMOperation.Group_List);
			throw new KLMException("CTGKM0562E", new Object[] { keyGroup.getGroupName() });
		}
		
	}

	/**
	 * Writes group attributes without authorization or locks. Its only caller here, getNextKey,
	 * passes the group's uuid. The stored group is read only to validate the name and supply the
	 * version.
	 */
	private void updateGroupEntry(String groupUuid, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "updateGroupEntry");

		KLMGroup oldGroup = null;
		
		if(groupUuid == null){
			if(groupTemplate.getGroupName() != null){
				KLMGroup searchTemplate = new KLMGroup();
				searchTemplate.setType(groupTemplate.getType());
				searchTemplate.setGroupName(groupTemplate.getGroupName());
				
				oldGroup = getGroup(searchTemplate);
				if(oldGroup == null){
					throw new KLMException("CTGKM0562E", new Object[] { groupTemplate.getGroupName() });
				}
			}else{
				throw new KLMException("CTGKM0705E", new Object[] {});
			}
		}else{
			try {
				oldGroup = APIUtil.getDataStore().lookupGroup(groupUuid);
				if (oldGroup == null) {
					throw new KLMException("CTGKM0562E", new Object[] { groupUuid });
				}

				// A name in the template must equal the stored name, ignoring case. A different
				// name is refused with CTGKM0706E rather than treated as a rename.
				if(groupTemplate.getGroupName() != null && !oldGroup.getGroupName().equalsIgnoreCase(groupTemplate.getGroupName())){
					throw new KLMException("CTGKM0706E", new Object[] { groupTemplate.getGroupName(), groupUuid });
				}
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", className, "updateGroupEntry", ex);
				throw ex;
			}
		}
		
		// The template's version is always overwritten with the stored one before the update.
		groupTemplate.setVersion(oldGroup.getVersion());
		
		try {
			debug.trace("klmapi", className, "updateGroupEntry", "update these group attributes: " + groupTemplate);
			APIUtil.getDataStore().updateGroup(groupUuid, groupTemplate);
		} catch (TklmDataStoreException ex) {
			debug.trace("klmapi", className, "updateGroupEntry", ex);
			throw ex;
		}

		debug.exit("klmapi", className, "updateGroupEntry");
	}
	
	@Override
	public void updateGroupEntry(KLMUserSession user, String groupUuid , KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "updateGroupEntry");

		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMGroup oldGroup = null;
		
		if(groupUuid == null){
			if(groupTemplate.getGroupName() != null){
				KLMGroup searchTemplate = new KLMGroup();
				searchTemplate.setType(groupTemplate.getType());
				searchTemplate.setGroupName(groupTemplate.getGroupName());
				
				// The name path uses the authorized getGroup, which checks Group_List. The
				// resolved uuid is then used for the update.
				oldGroup = getGroup(user, searchTemplate);
				if(oldGroup == null){
					throw new KLMException("CTGKM0562E", new Object[] { groupTemplate.getGroupName() });
				}
				
				groupUuid = oldGroup.getUuid();
			}else{
				throw new KLMException("CTGKM0705E", new Object[] {});
			}
		}else{
			try {
				oldGroup = dataStore.lookupGroup(groupUuid);
				if (oldGroup == null) {
					authService.getAccessibleResources(user, KLMOperation.Group_UpdateEntry);
					throw new KLMException("CTGKM0562E", new Object[] { groupUuid });
				}
				
				// A name that does not match the stored one (ignoring case) fails with CTGKM0706E.
				// No authorization-service call is made first on this path.
				if(groupTemplate.getGroupName() != null && !oldGroup.getGroupName().equalsIgnoreCase(groupTemplate.getGroupName())){
					throw new KLMException("CTGKM0706E", new Object[] { groupTemplate.getGroupName(), groupUuid });
				}
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", className, "updateGroupEntry", ex);
				authService.getAccessibleResources(user, KLMOperation.Group_UpdateEntry);
				throw ex;
			}
		}
		
		// Permission for Group_UpdateEntry is needed on the group's current device type.
		int devTypeInt = oldGroup.getDeviceType();
		KLMDeviceType devType = new KLMDeviceType();
		devType.setInstanceId(devTypeInt);
		KLMResource res = new KLMDeviceTypeObject(devType);
		
		authService.checkPermission(user, KLMOperation.Group_UpdateEntry, res);
				
		// A device type other than -1 in the template also needs permission on that target type.
		if(groupTemplate.getDeviceType() != -1) {
			debug.trace("klmapi", className, "updateGroupEntry", "update group device type to be " + groupTemplate.getDeviceType());
	    	devType = new KLMDeviceType();
	    	devType.setInstanceId( groupTemplate.getDeviceType() );
	    	res = new KLMDeviceTypeObject(devType);
	    	authService.checkPermission(user, KLMOperation.Group_UpdateEntry, res);
		}
		
		int devTypeSrc = oldGroup.getDeviceType();
		int devTypeDst = groupTemplate.getDeviceType();
		
		debug.trace("KLMLOCKS", className, "updateGroupEntry", "acquire locks");
		KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.deviceReadLock, 
				KLMLock.groupWriteLock, KLMLock.keyCertReadLock});
		
		try {
			// The move is validated only when a new device type is given and differs from the
			// current one. This runs inside the locks, so the checks and the writes see the same
			// state.
			if(devTypeDst != -1 && devTypeSrc != devTypeDst) {
				validateGroupMove(user, oldGroup, devTypeDst);
			}
			
			// A template version of -1 takes the stored version. Any other version is passed
			// through unchanged.
			if(groupTemplate.getVersion() == -1) {
				groupTemplate.setVersion(oldGroup.getVersion());
			}
			
			try {
				debug.trace("klmapi", className, "updateGroupEntry", "update these group attributes: " + groupTemplate);
				APIUtil.getDataStore().updateGroup(groupUuid, groupTemplate);
				
				//Update device type for keys in this group
				if(devTypeDst != -1 && devTypeSrc != devTypeDst) {
					// After a device-type change, each key in the group is updated with a KLMKey
					// that holds only its version and the new device type.
					Collection<KLMKey> keys = dataStore.searchKeysInGroup(groupUuid, null, -1);
					
					Iterator<KLMKey> keyIter = keys.iterator();
					while(keyIter.hasNext()) {
						KLMKey srcKey = keyIter.next();
						
						String keyUuid = srcKey.getUUID();
						KLMKey keyValue = new KLMKey();
						keyValue.setVersion(srcKey.getVersion());
						keyValue.setDeviceType(devTypeDst);
						dataStore.updateKeyMeta(keyUuid, keyValue);		
					}
				}
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", className, "updateGroupEntry", ex);
				throw ex;
			}
		} finally {
			debug.trace("KLMLOCKS", className, "updateGroupEntry", "release locks");
			KLMLock.unlock(new KLMLock[] {KLMLock.keyCertReadLock, 
					KLMLock.groupWriteLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock});
		}
		
		debug.exit("klmapi", className, "updateGroupEntry");
	}
	
	/**
	 * Refuses a device-type change for a group. Source and target must exist and share a base
	 * family, unless the source family is UNKNOWN. Further rules then depend on the source's base
	 * family.
	 */
	private void validateGroupMove(KLMUserSession user, KLMGroup group, int deviceTypeTarget) throws KLMException {
		debug.entry("klmapi", className, "validateGroupMove");
		
		int deviceType = group.getDeviceType();
		
		DataStoreLocal dataStore = APIUtil.getDataStore();
		
		KLMDeviceType devTypeSrc = dataStore.lookupDeviceType(deviceType);
		KLMDeviceType devTypeTarg = dataStore.lookupDeviceType(deviceTypeTarget);
		
		int baseFamily = -1;
		int devTypeInt = -1;
		String devTypeSymAlias = null;
		Properties devTypeProps = null;
		
		// If either device type cannot be found, CTGKM1703E is thrown with the missing id: the
		// source id when the source is missing, otherwise the target id.
		if(devTypeSrc != null && devTypeTarg != null) {
			baseFamily = devTypeSrc.getBaseDeviceFamily();
			devTypeInt = devTypeSrc.getInstanceId();
			
			//prevent moving between different base types, excluding unknown
			if(devTypeSrc.getBaseDeviceFamily() != devTypeTarg.getBaseDeviceFamily() 
					&& devTypeSrc.getBaseDeviceFamily() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()){
				throw new KLMException("CTGKM1129E");
			}
		} else {
			throw new KLMException("CTGKM1703E", new Object[] {Integer.valueOf(devTypeSrc == null ? deviceType : deviceTypeTarget)});
		}
		
		// DS8K and TS3592 sources need no further checks. Any base family not listed here also
		// passes.
		if(baseFamily == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) {
			debug.trace("klmapi", className, "validateGroupMove", "DS8K type valid");
		} else if(baseFamily == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
			debug.trace("klmapi", className, "validateGroupMove", "LTO type valid");
			
			// For LTO, the group may not be the device type's symmetricKeySet group, ignoring case
			// (CTGKM1120E). That property is read from the source type's extended properties.
			devTypeProps = devTypeSrc.getExtendedProperties();
			if(devTypeProps != null) {
				devTypeSymAlias = devTypeProps.getProperty("symmetricKeySet");
			}
			
			if(devTypeSymAlias != null && devTypeSymAlias.equalsIgnoreCase(group.getGroupName())) {
				throw new KLMException("CTGKM1120E");
			}
			
			KLMKeyGroup keyGroup = (KLMKeyGroup)group;
			String uuid = keyGroup.getUuid();
			
			// Devices referencing the group under the source device type block the move
			// (CTGKM1121E).
			int groupUse = dataStore.countDevicesReferencingKeyGroup(keyGroup.getGroupName(), devTypeInt);
			if (groupUse > 0) {
				throw new KLMException("CTGKM1121E");
			}
			
			ConfigServiceImpl configSvc = new ConfigServiceImpl();
			String devName = devTypeSrc.getName();
			// Active LTO rollover for the group blocks the move (CTGKM1707E).
			if (configSvc.isRollOver("LTO_DEFAULT_SYSTEM_ROLLOVER", uuid, devName)) {
				throw new KLMException("CTGKM1707E", new Object[]{keyGroup.getGroupName()});
			}
			
			debug.trace("klmapi", className, "validateGroupMove", "group not in use");
			
			//validate that no key in the group is referenced by a device
			int count = dataStore.getKeyCountInGroup(keyGroup.getUuid(), null);
			List keys = null;
			keys = dataStore.searchKeysInGroup(keyGroup.getUuid(), null, count);
			
			if(!keys.isEmpty()) {
				debug.trace("klmapi", className, "validateGroupMove", "LTO keys found");
				Iterator<KLMKey> keyIter = keys.iterator();
				while(keyIter.hasNext()) {
					KLMKey LTOKey = keyIter.next();
					// References are counted by alias under the source device type. One referenced
					// key blocks the move with CTGKM1122E.
					int aliasOneUse = dataStore.countDevicesReferencingKey(LTOKey.getAlias(), devTypeInt);
					if (aliasOneUse > 0) {
						throw new KLMException("CTGKM1122E");
					}
				}
			}
			
		} else if (baseFamily == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
			debug.trace("klmapi", className, "validateGroupMove", "TS3592 type valid");
		} else if (baseFamily == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			debug.trace("klmapi", className, "validateGroupMove", "DS5000 type valid");
			
			KLMKeyGroup keyGroup = (KLMKeyGroup)group;
			
			// DS5K groups only need to be unreferenced by devices of the source type.
			int groupUse = dataStore.countDevicesReferencingKeyGroup(keyGroup.getGroupName(), devTypeInt);
			if (groupUse > 0) {
				throw new KLMException("CTGKM1121E");
			}
		}
	}
	
	@Override
	public void updateGroupEntries(KLMUserSession user, Collection entries,	KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "updateGroupEntries");
		
		KLMGroup group = null;

		try {
			group = getGroup(groupTemplate);
		} catch (KLMException ex) {
			debug.trace("klmapi", className, "updateGroupEntries", ex);
			authService.getAccessibleResources(user, KLMOperation.Group_UpdateEntry);
			throw ex;
		}
		
		if(group == null){
			authService.getAccessibleResources(user, KLMOperation.Group_UpdateEntry);
			KLMException ex = new KLMException("CTGKM0562E", new Object[] { groupTemplate.getGroupName() });
			throw ex;
		}
		
		int devTypeInt = group.getDeviceType();
		KLMDeviceType devType = new KLMDeviceType();
		devType.setInstanceId(devTypeInt);
		KLMResource res = new KLMDeviceTypeObject(devType);
		
		authService.checkPermission(user, KLMOperation.Group_UpdateEntry, res);
		Iterator it;
		
		if(group instanceof KLMKeyGroup){
			KLMKeyGroup keyGroup = (KLMKeyGroup)group;
			
			// The id lists come from the group resolved at the start, before any removal.
			Collection certIds = keyGroup.getCertIDs(); 
			Collection keyIds = keyGroup.getKeyIDs();
			
			debug.trace("KLMLOCKS", className, "updateGroupEntries", "acquire locks");
			KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.deviceReadLock, 
					KLMLock.groupWriteLock, KLMLock.keyCertReadLock});
			
			try {
				// The serving key cannot be removed (deleteGroupEntry refuses it): refuse before
				// anything is removed, so the group is not left partly emptied.
				if (keyIds != null && keyGroup.getLastActiveMember() != null && keyIds.contains(keyGroup.getLastActiveMember())) {
					throw new KLMException("CTGKM0255E");
				}
				if(certIds != null){
					debug.trace("klmapi", className, "updateGroupEntries", "delete the cert ids from key group");
				
					// One KLMCertificate is reused, with its uuid reset on each pass. Each removal
					// resolves the group again through the session-less deleteGroupEntry.
					KLMCertificate cert = new KLMCertificate();
					it = certIds.iterator();
					while (it.hasNext()) {
						cert.setUUID((String)it.next());
						deleteGroupEntry(cert, keyGroup); 
					}
				}
				
				if(keyIds != null){
					debug.trace("klmapi", className, "updateGroupEntries", "delete the key ids from key group");
				
					KLMKey key = new KLMKey();
					it = keyIds.iterator();
					while (it.hasNext()) {
						key.setUUID((String)it.next());
						deleteGroupEntry(key, keyGroup); 
					}
				}
				
				// New entries are added one at a time. If an add fails, the removals and the
				// earlier adds are not undone here.
				it = entries.iterator();
				debug.trace("klmapi", className, "updateGroupEntries", "add new group entries");
				while (it.hasNext()) {
					addGroupEntry(it.next(), group);
				}
			} finally {
				debug.trace("KLMLOCKS", className, "updateGroupEntries", "release locks");
				KLMLock.unlock(new KLMLock[] {KLMLock.keyCertReadLock, 
						KLMLock.groupWriteLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock});
			}
		}else if(group instanceof KLMDeviceGroup){
			// Device groups are changed without taking any locks. Current device ids are removed,
			// then each entry is added.
			KLMDeviceGroup deviceGroup = (KLMDeviceGroup)group;
			
			Collection deviceIds = deviceGroup.getDeviceIDs();
			if(deviceIds != null){
				KLMDevice klmDevice = new KLMDevice();
				
				debug.trace("klmapi", className, "uupdateGroupEntries", "delete device ids from device group");
				it = deviceIds.iterator();
				while (it.hasNext()) {
					klmDevice.setDeviceUuid((String)it.next());				
					deleteGroupEntry(klmDevice, deviceGroup); 
				}
			}
			
			it = entries.iterator();
			debug.trace("klmapi", className, "updateGroupEntries", "add new group entries");
			while (it.hasNext()) {
				addGroupEntry(it.next(), deviceGroup);
			}
		}
		
		debug.exit("klmapi", className, "updateGroupEntries");
	}

	@Override
	public Collection<KLMGroup> getGroups(KLMUserSession user, int type,
			String deviceType) throws KLMException {
		debug.entry("klmapi", className, "getGroups");

		Collection<KLMGroup> result = null;
		KLMGroup template = null;

		if (type == keyGroupType) {
			template = new KLMKeyGroup();
		} else if (type == deviceGroupType) {
			template = new KLMDeviceGroup();
		} else {
			throw new KLMException("CTGKM0561E", new Object[] { Integer.valueOf(type) });
		}
		
		String[] deviceTypeNames = null;
		if(deviceType != null){
			KLMDeviceType devType = null;
			try {
				devType = APIUtil.getDataStore().lookupDeviceType(deviceType);
			} catch (KLMException ex) {
				debug.trace("klmapi", className, "getGroups", ex);
				authService.getAccessibleResources(user, KLMOperation.Group_List);
				throw ex;
			}
			KLMDeviceTypeObject devTypeObj = new KLMDeviceTypeObject(devType);
			authService.checkPermission(user, KLMOperation.Group_List, devTypeObj); 
			
			deviceTypeNames = new String[1];
			deviceTypeNames[0] = devType.getName();
		}else {
			Collection<KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Group_List);
			// A user with no listable device types gets null without a search.
			if(resources == null || resources.isEmpty()) {
				return null;
			}
			
			deviceTypeNames = new String[resources.size()];
			int i = 0;
			Iterator it = resources.iterator();
			while(it.hasNext()) {
				KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)it.next();
				deviceTypeNames[i] = dTypeObj.getDeviceType().getName();
				i++;
			}
		}
		
		try{
			// The complete name filter goes to a search without offset or count.
			result = APIUtil.getDataStore().searchGroups(template, true, deviceTypeNames);
		}catch(TklmDataStoreException ex){
			debug.trace("klmapi", className, "getGroups", ex);
			APIUtil.auditResourceMgmtEventFailure(this, "retrieve", template.toString(), ex);			throw ex;
		}
		debug.exit("klmapi", className, "getGroups");
		if(result != null){
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", template.toString());
		}
		return result;
	}
	
	
	
	@Override
	public Collection<KLMGroup> getGroupsWithoutMembers(KLMUserSession user, int type,
			String deviceType) throws KLMException {
		debug.entry("klmapi", className, "getGroupsWithoutMembers");

		Collection<KLMGroup> result = null;
		KLMGroup template = null;

		if (type == keyGroupType) {
			template = new KLMKeyGroup();
		} else if (type == deviceGroupType) {
			template = new KLMDeviceGroup();
		} else {
			throw new KLMException("CTGKM0561E", new Object[] { Integer.valueOf(type) });
		}
		
		String[] deviceTypeNames = null;
		if(deviceType != null){
			// A lookup failure here propagates directly, without the getAccessibleResources call
			// the other listing methods make.
			KLMDeviceType devType = APIUtil.getDataStore().lookupDeviceType(deviceType);
			KLMResource res = new KLMDeviceTypeObject(devType);
			
			authService.checkPermission(user, KLMOperation.Group_List, res); 
			
			deviceTypeNames = new String[1];
			deviceTypeNames[0] = devType.getName();
		}else {
			// There is no early return for an empty set of listable types. An empty name array is
			// passed to the search.
			Collection<KLMResource> deviceTypes = authService.getAccessibleResources(user, KLMOperation.Group_List);
			
			deviceTypeNames = new String[deviceTypes.size()];
			int i = 0;
			Iterator it = deviceTypes.iterator();
			while(it.hasNext()) {
				KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)it.next();
				deviceTypeNames[i] = dTypeObj.getDeviceType().getName();
				i++;
			}
		}
		
		try{
			result = APIUtil.getDataStore().searchGroups(template, false, deviceTypeNames);		
		}catch(TklmDataStoreException ex){
			debug.trace("klmapi", className, "getGroupsWithoutMembers", ex);
			APIUtil.auditResourceMgmtEventFailure(this, "retrieve", template.toString(), ex);			throw ex;
		}
		debug.exit("klmapi", className, "getGroupsWithoutMembers");
		if(result != null){
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", template.toString());
		}
		return result;
	}

	@Override
	public List<KLMKeyGroup> getKeyGroups(KLMUserSession user, int percentage, String deviceType) throws KLMException {
		debug.entry("klmapi", className, "getKeyGroups");
		
		int[] deviceTypeNames = null;
		if(deviceType != null){
			KLMDeviceType devType = APIUtil.getDataStore().lookupDeviceType(deviceType);
			KLMResource res = new KLMDeviceTypeObject(devType);
			
			authService.checkPermission(user, KLMOperation.Group_List, res); 
			
			deviceTypeNames = new int[1];
			deviceTypeNames[0] = devType.getInstanceId();
		}else {
			Collection<KLMResource> deviceTypes = authService.getAccessibleResources(user, KLMOperation.Group_List);
			// With no device type given, a user with no listable device types gets null.
			if(deviceTypes == null || deviceTypes.isEmpty()) {
				return null;
			}
			
			deviceTypeNames = new int[deviceTypes.size()];
			int i = 0;
			Iterator it = deviceTypes.iterator();
			while(it.hasNext()) {
				KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)it.next();
				deviceTypeNames[i] = dTypeObj.getDeviceType().getInstanceId();
				i++;
			}
		}
		
		List result = APIUtil.getDataStore().searchKeyGroups(percentage, deviceTypeNames);
		
		debug.exit("klmapi", className, "getKeyGroups");
		
		return result;
	}			
	
	@Override
	public List<KLMKeyGroup> getKeyGroups(KLMUserSession user, int percentage, String deviceType,
			int offset, int count, String sortCol, Map<String, String> filters,
			boolean needCount, CountHolder cntHolder) throws KLMException {
		debug.entry("klmapi", className, "getKeyGroups");
		
		int[] deviceTypeNames = null;
		if(deviceType != null){
			KLMDeviceType devType = APIUtil.getDataStore().lookupDeviceType(deviceType);
			KLMResource res = new KLMDeviceTypeObject(devType);
			
			authService.checkPermission(user, KLMOperation.Group_List, res); 
			
			deviceTypeNames = new int[1];
			deviceTypeNames[0] = devType.getInstanceId();
		}else {
			Collection<KLMResource> deviceTypes = authService.getAccessibleResources(user, KLMOperation.Group_List);
			if(deviceTypes == null || deviceTypes.isEmpty()) {
				return null;
			}
			
			deviceTypeNames = new int[deviceTypes.size()];
			int i = 0;
			Iterator it = deviceTypes.iterator();
			while(it.hasNext()) {
				KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)it.next();
				deviceTypeNames[i] = dTypeObj.getDeviceType().getInstanceId();
				i++;
			}
		}
		
		List result = APIUtil.getDataStore().searchKeyGroups(percentage, deviceTypeNames, offset, count, sortCol, filters, 
					needCount, cntHolder);
		
		debug.exit("klmapi", className, "getKeyGroups");
		
		return result;
	}			

	@Override
	public int countDevicesReferencingKeyGroup(KLMUserSession user, KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmapi", className, "countDevicesReferencingKeyGroup()");
		
		authService.checkPermission(user, KLMOperation.CountReference, null);
		try {
			int result = 0;
			String keyGroupName = groupTemplate.getGroupName();
			int deviceTypeId = groupTemplate.getDeviceType();
			DataStoreLocal dataStore = APIUtil.getDataStore();
			result = dataStore.countDevicesReferencingKeyGroup(keyGroupName, deviceTypeId);
			return result;
		} catch (KLMException e) {
			// On failure an exit trace with the error message is written and the exception is
			// rethrown. The finally block then writes the normal exit trace as well.
			debug.exit("klmapi", className, "countDevicesReferencingKeyGroup", "Error searching devices for Key Group: " + e.getMessage());
			throw e;
		} finally {
			debug.exit("klmapi", className, "countDevicesReferencingKeyGroup()");
		}
	}

	@Override
	public boolean memberExists(String memberId, String groupId) throws KLMException  {
		return APIUtil.getDataStore().memberExists(memberId, groupId);
	}
}
