/*
 * Data-access front for key and certificate groups that keeps each group's membership rows and its
 * stored key counters in step. Lookups and searches are passed straight to the group and member
 * search singletons. Adding members records new membership rows and then raises the key counters.
 * Deleting a group runs in time-limited batches: it removes member keys, then calls deleteMembers
 * to drop their membership rows and recount. The group row itself goes only in a pass that removed
 * no keys and still had time left. The batch size and time limit are read from the data store
 * configuration on every delete and kept in fields on the shared instance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.EntityDeleteException;
import com.ibm.tklm.common.exception.db.dao.EntityExistsInOtherGroupsException;
import com.ibm.tklm.common.exception.db.dao.GroupDeleteException;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GroupEntity extends TklmEntity {

	public static final String TABLE_NAME = "KMT_GROUP";
	public static final String COLUMN_GROUPTYPE = "GROUPTYPE";
	public static final String COLUMN_GROUP_NAME = "GROUPNAME";
	public static final String COLUMN_INITIALIZATIONDATE = "INITIALIZATIONDATE";
	public static final String COLUMN_ACTIVESTATEDURATION = "ACTIVESTATEDURATION";
	public static final String COLUMN_ACTIVATIONDATE = "ACTIVATIONDATE";
	public static final String COLUMN_LASTACTIVEMEMBER = "LASTACTIVEMEMBER";
	public static final String COLUMN_KEYCOUNT = "KEYCOUNT";
	public static final String COLUMN_KEYUNUSED = "KEYUNUSED";
	public static final String COLUMN_DEVICE_TYPE_ID = "DEVICE_TYPE_ID";
		
	/**
	 * Configuration keys read by setGroupDeleteParamsSQL; their values replace the two defaults
	 * below whenever they parse as integers.
	 */
	private String KEYGROUP_DELETE_SIZE_PROP = "keygroup.delete.size";
	private String KEYGROUP_DELETE_PTIME_PROP = "keygroup.delete.processtime";

	/**
	 * Upper bound on membership rows fetched per delete pass, and the pass time budget in seconds.
	 * Both live on the single shared instance, so a value parsed by one delete call stays in
	 * effect for later calls whose configuration does not parse.
	 */
	int groupDeleteSize = 2000;
	int groupDeletePTime = 60;
	
	private static final String CLASS_NAME = GroupEntity.class.getName();
	
	private final KMSDebug debug = KMSDebug.getDebug();
	
	private static GroupEntity theInstance = null;
	
	private GroupEntity() {
		
	}
	
	/**
	 * Lazily creates the single instance on first call; every caller then shares it and its delete
	 * settings.
	 */
	public static GroupEntity getInstance() {
		if (theInstance == null) 
			theInstance = new GroupEntity();		
		return theInstance;
	}

	/**
	 * Creation is handed to GroupFactory; the returned group comes from the factory and is not the
	 * argument itself.
	 */
	public KLMGroup create(KLMGroup group) throws TklmDataStoreException {
		String methodName = "create(group)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {group});

		KLMGroup newGroup = GroupFactory.getInstance().create(group);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, newGroup);
		return newGroup;
	}		
	
	public Collection<String> addMembers(Collection<String> entityIds, String groupId, int memberType) throws TklmDataStoreException {
		String methodName = "addMembers(entityIds, groupId, memberType)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {entityIds, groupId, memberType});
				
		// This lookup finds key groups only; members other than keys may go to a group of any type.
		KLMKeyGroup lookupGroup = (KLMKeyGroup) lookup(groupId, false);
		// Rejects the call when there is no key group with this id and either the members are keys
		// or no group of any kind exists. For example, adding certificates to an existing
		// certificate group finds no key group but passes the second lookup, so it goes on with
		// lookupGroup still null. The key-count update below runs only for key members, and for
		// those this check guarantees lookupGroup is non-null.
		if(lookupGroup == null && (memberType == KLMGroup.MEMBER_TYPE.KEY.getMemberType() || lookup(groupId) == null)) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.GROUP);
			odnee.setObjectUUID(groupId);
			throw odnee;			
		}	
		debug.trace("klmstoreapi", CLASS_NAME, methodName, "KLMGroup="+lookupGroup);		
		Iterator<String> iter = entityIds.iterator();
		// Collects the uuids of the membership rows created here, not the entity ids passed in.
		// Members already in the group are skipped, so this can be shorter than the input.
		Collection<String> newMemberIds = new ArrayList<String>(entityIds.size());

		TklmGroupMember newGroupMember = null;
		String otherGroupId = null;
		// Counts only key members actually inserted; it drives the counter update after the loop.
		int membersAdded=0;
		while (iter.hasNext()) {
			String memberId = iter.next();

			// check if the member belongs to any other group. If yes then throw exception
			if ((memberType == KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType()
					|| memberType == KLMGroup.MEMBER_TYPE.KEY.getMemberType())
					&& (otherGroupId = memberExistsInOtherGroups(memberId, groupId)) != null) {
				EntityExistsInOtherGroupsException eeex = new EntityExistsInOtherGroupsException("CTGKM0852E", 
						new Object[] {memberId, otherGroupId});
				eeex.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
				throw eeex;
			}
			// memberExists matches on member id and group id only, so re-adding a member that is
			// already present is a silent no-op rather than an error.
			if (memberExists(memberId, groupId, memberType)) {				
				if (debug.isOn("klmstoreapi"))
					debug.trace("klmstoreapi", CLASS_NAME, methodName, "Member: " + memberId + "( " + KLMGroup.MEMBER_TYPE.getMemberTypeName(memberType) 
							+ ") already exists in group: " + groupId);	
				continue;
			}
			if (memberType == KLMGroup.MEMBER_TYPE.GROUP.getMemberType()) {						
				
			}
			TklmGroupMember groupMember = new TklmGroupMember();
			groupMember.setGroupId(groupId);
			groupMember.setMemberId(memberId);
			groupMember.setMemberType(memberType);
			newGroupMember = GroupMemberFactory.getInstance().create(groupMember);
			newMemberIds.add(newGroupMember.getUuid());
			if(memberType == KLMGroup.MEMBER_TYPE.KEY.getMemberType()) {				
					membersAdded++;
			}
		}
					
		debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)", "membersAdded="+membersAdded);
		//update keycount in group table
		if(memberType == KLMGroup.MEMBER_TYPE.KEY.getMemberType()) {
			KLMKeyGroup changes = new KLMKeyGroup();
			// The change carries the version read at the start of the call, so the update is tied
			// to that earlier read of the group.
			changes.setVersion(lookupGroup.getVersion());
			if(lookupGroup.getKeyCount()==0) {
				changes.setKeyCount(membersAdded);
				debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)", "setKeyCount="+membersAdded);
			}
			else {
				changes.setKeyCount(lookupGroup.getKeyCount()+membersAdded);
				debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)", "setKeyCount="+
							(lookupGroup.getKeyCount()+membersAdded));
			}
			if(lookupGroup.getUnusedKeyCount()==0) {
				changes.setUnusedKeyCount(membersAdded);
				debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)", "setReaminaingCount="+membersAdded);
			}
			else {
				changes.setUnusedKeyCount(lookupGroup.getUnusedKeyCount()+membersAdded);
				debug.trace("klmstoreapi", CLASS_NAME, "addMembers(entityIds, groupId, memberType)", "setRemainingCount="+
							(lookupGroup.getUnusedKeyCount()+membersAdded));
			}
			
			update(groupId,changes);
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, newMemberIds);
		return newMemberIds;
	}
	
	public Collection<Object> delete(String groupId) throws TklmDataStoreException {
		String methodName = "delete(groupId)";

		// Refreshes groupDeleteSize and groupDeletePTime from configuration before the time budget
		// is computed.
		setGroupDeleteParamsSQL();
		
		long currentTime = System.currentTimeMillis();
		// The budget is in milliseconds. With the default of 60 seconds, endTime is the current
		// time plus 60000.
		long endTime = currentTime + groupDeletePTime * 1000;
		String symKeySet = "";
		String sysDefCertAlias = "";
		String sysPartnerCertAlias = "";
		// Ordinal of the LTO default device type, compared below with the group's base device
		// family to pick out tape groups whose reserved keys must not be deleted.
		int deviceFamilyId = (Integer.valueOf(KLMDeviceType.DefaultDeviceType.LTO.ordinal())).intValue();
		
		KLMGroup group = this.lookup(groupId);
		if(group == null) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(groupId);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.GROUP);
			throw odnee;
		}
		
		// The group's device type attributes supply the aliases of the current symmetric key set
		// and the two default drive certificates. These are the aliases that block deletion for
		// tape groups.
		Properties devGrpProps = DeviceTypeEntity.getInstance().getDeviceTypeAttributes(group.getDeviceType());
		// get current symmetric keyset id from the device type attributes
		symKeySet = devGrpProps.getProperty("symmetricKeySet");
		sysDefCertAlias = devGrpProps.getProperty("drive.default.alias1");
		sysPartnerCertAlias = devGrpProps.getProperty("drive.default.alias2");
		Collection<Object> entityList = null;
		TklmGroupMember groupMember = null;
		KLMKey key = null;
		KeyMetaDataEntity kmde = KeyMetaDataEntity.getInstance();
		CertificateMetaDataEntity.getInstance();
		
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {groupId});
		
		// verify this is a key and not a certificate group
		if(group != null && group.getType() == KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
			debug.trace("klmstoreapi", CLASS_NAME, "delete", "this is a key group");
			// check if any members of the group are assigned to any device
			checkAttachedDevice(group);
		}
		Delete delete = new Delete();		
		int count = 0;
		
		Collection<String> entityIds = null;

		GroupMemberSearch gms = GroupMemberSearch.getInstance();
		// Fetches at most groupDeleteSize membership rows, so a large group takes several calls to
		// empty.
		Collection<TklmGroupMember> groupMemberIds = gms.searchByGroupId(groupId, groupDeleteSize);
		if(groupMemberIds == null || groupMemberIds.size()==0) {
			debug.trace("klmstoreapi", CLASS_NAME, "delete", "The group does not contain any members.");
		} else {
			Iterator <TklmGroupMember> it = groupMemberIds.iterator();
			KLMDeviceType deviceType = DeviceTypeEntity.getInstance().lookup(group.getDeviceType());
			// Stops when the batch is exhausted or the time budget runs out. currentTime is
			// refreshed at the end of each iteration, so a loop that ends on time also skips the
			// group-row delete below.
			while(it.hasNext() && currentTime < endTime) {
				groupMember = it.next();
				if(groupMember != null && groupMember.getMemberType() == KLMGroup.MEMBER_TYPE.KEY.getMemberType()) {
				// get key and delete it
					key = null;
					try {
						// A key row that no longer exists is only traced; its membership row is
						// left for a later pass, because only uuids of deleted keys reach
						// deleteMembers.
						key = kmde.lookup(groupMember.getMemberId());
					} catch(ObjectDoesNotExistException odnee) {
						debug.trace("klmstoreapi", CLASS_NAME, methodName, odnee);
					}
					if(key != null) {
						// tape devices, cannot delete key with alias = symKeySet, drive.default.alias1, drive.default.alias2					
						if(deviceType.getBaseDeviceFamily() == deviceFamilyId) {
							String keyAlias = key.getAlias();
							if(keyAlias !=null) {
								if (keyAlias.equals(symKeySet)) {
									throw new TklmDataStoreException("CTGKM0434E", new Object[] {keyAlias });
								}
								else if (keyAlias.equals(sysDefCertAlias) || keyAlias.equals(sysPartnerCertAlias)) {
									throw new TklmDataStoreException("CTGKM0761E", new Object[] {keyAlias });
								}
							}
						}
						
						try {
							if(entityList == null) {
								entityList = new ArrayList<Object>();
							}
							// The key is added to the returned list before its delete is
							// attempted. If the delete fails, the EntityDeleteException below
							// carries the key and group ids along with the cause.
							entityList.add(key);
							// delete key from database
							kmde.delete(key);	
							// need to keep track of which keys have been deleted		
							if(entityIds == null) {
								entityIds = new ArrayList<String>(1); 
							}
							entityIds.add(key.getUUID());
						} catch(Exception ex) {
							EntityDeleteException entityEx = new EntityDeleteException(ex.getMessage(), false);
							entityEx.setEntityId(key.getUUID());
							entityEx.setGroupId(groupId);
							entityEx.setEx(ex);
							throw entityEx;
						}
					}
				}
				currentTime = System.currentTimeMillis();
			}
			// entityIds stays null when no key member had a matching key row. deleteMembers
			// iterates it without a null check, so an empty collection is passed in that case.
			deleteMembers(entityIds != null ? entityIds : new ArrayList<String>(), groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType());
		}
				
		// the group row itself is deleted only when time remains and no keys were deleted in this pass
		if(currentTime < endTime && entityList == null) {
			try {
				// Deletes the group row matched by UUID. A zero row count means the row was
				// already gone, which is reported as a missing group.
				count = delete.delete(GroupEntity.TABLE_NAME, "", "UUID", groupId);
			} catch(Exception ex) {
				GroupDeleteException gnde = new GroupDeleteException();
				gnde.setGroupId(groupId);
				gnde.setEx(ex);
				throw gnde;
			}
			if(count == 0) {
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectUUID(groupId);
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.GROUP);
				throw odnee;
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		// Returns null when no key was deleted in this pass, in which case the group row has been
		// removed if time remained. A non-null list means keys were removed and the group row is
		// still there.
		return entityList;
	}
	
	/**
	 * entityIds must be non-null and holds member ids. Each id's membership row is removed one at
	 * a time, and for key members the group's counters are then recomputed from the member table.
	 */
	public void deleteMembers(Collection<String> entityIds, String groupId, int memberType) throws TklmDataStoreException {
		String methodName = "deleteMembers(entityIds, groupId, memberType)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {entityIds, groupId, memberType});
		
		Iterator<String> iter = entityIds.iterator();
		KLMKeyGroup lookupGroup = null;
		
		//get the last active member
		lookupGroup = (KLMKeyGroup) lookup(groupId,false);
		
		while (iter.hasNext()) {
			String memberId = iter.next();
			
			GroupMember groupMember_ = new GroupMember();
			//delete member
			groupMember_.delete(memberId, groupId, memberType);
		}
		if(memberType == KLMGroup.MEMBER_TYPE.KEY.getMemberType()) {
			//get keycountUsed
			GroupMemberSearch gms = GroupMemberSearch.getInstance();
			// Counts are recomputed from the remaining membership rows rather than decremented.
			// For example, 10 keys left with 4 counted as used gives unused 6.
			int keyCountUsed = gms.getUsedKeyCountInGroup(groupId, lookupGroup.getLastActiveMember());
			int keyCount = gms.getMemberCountInGroup(groupId);
			//update keycount to the Group table
			KLMKeyGroup changes_ = new KLMKeyGroup();
			changes_.setKeyCount(keyCount);
			changes_.setUnusedKeyCount(keyCount-keyCountUsed);
			debug.trace("klmstoreapi", CLASS_NAME, "deleteMembers(entityIds, groupId, memberType)", "Keycount="+keyCount+
				" keyCountUsed="+keyCountUsed+" remaining count="+(keyCount-keyCountUsed));
			changes_.setVersion(lookupGroup.getVersion());
			update(groupId,changes_);
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	/**
	 * Writes through GroupUpdate; the traced exit value is always null because nothing assigns
	 * updatedGroup.
	 */
	public void update(String uuid, KLMGroup changes) throws TklmDataStoreException {
		String methodName = "update(uuid, changes)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {changes});
		KLMKeyGroup updatedGroup = null;
		GroupUpdate groupUpdate = GroupUpdate.getInstance();
		groupUpdate.update(uuid, changes);		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, updatedGroup);
	}

	public KLMGroup lookup(String groupId) throws TklmDataStoreException {
		String methodName = "lookup(groupId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {groupId});
		
		GroupSearch search = GroupSearch.getInstance();
		KLMGroup group = search.lookup(groupId);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, group);
		
		return group;
	}
	
	/**
	 * The subset flag is passed straight to GroupSearch. addMembers and deleteMembers call this
	 * with false and cast the result to KLMKeyGroup.
	 */
	public KLMGroup lookup(String groupId, boolean subset) throws TklmDataStoreException {
		String methodName = "lookup(groupId, subset)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {groupId});
		
		GroupSearch search = GroupSearch.getInstance();
		KLMGroup group = (KLMGroup) search.lookup(groupId, subset);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, group);
		
		return group;
	}

	/**
	 * The search overloads differ only in paging, sorting, filtering and counting arguments, and
	 * each is forwarded unchanged to GroupSearch.
	 */
	public Collection<KLMGroup> searchByTemplate(KLMGroup group, boolean populateMembers, String[] deviceTypeNames) throws TklmDataStoreException {
		String methodName = "searchByTemplate(group, populateMembers, deviceTypeNames)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		
		GroupSearch search = GroupSearch.getInstance();	
		Collection<KLMGroup> groups = search.searchByTemplate(group, populateMembers, deviceTypeNames);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, groups);
		
		return groups;
	}
	
	public Collection<KLMGroup> searchByTemplate(KLMGroup group, boolean populateMembers, String[] deviceTypeNames, int offset, int count) throws TklmDataStoreException {
		String methodName = "searchByTemplate(group, populateMembers, deviceTypeNames)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		
		GroupSearch search = GroupSearch.getInstance();	
		Collection<KLMGroup> groups = search.searchByTemplate(group, populateMembers, deviceTypeNames, offset, count);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, groups);
		
		return groups;
	}
	
	public Collection<KLMGroup> searchByTemplate(KLMGroup group, boolean populateMembers, String[] deviceTypeNames, int offset, int count, String sortCol, 
			Map<String, String> filters, boolean needCount,CountHolder cntHolder) throws TklmDataStoreException {
		String methodName = "searchByTemplate(group, populateMembers, deviceTypeNames)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		GroupSearch search = GroupSearch.getInstance();	
		Collection<KLMGroup> groups = search.searchByTemplate(group, populateMembers, deviceTypeNames, offset, count, sortCol, filters, needCount,cntHolder);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, groups);
		
		return groups;
	}
	
	/**
	 * Searches for groups matching the template, with members populated
	 * @param group
	 * @return Collection<KLMGroup>
	 * @throws TklmDataStoreException
	 */	
	public Collection<KLMGroup> searchByTemplate(KLMGroup group) throws TklmDataStoreException {

		// Uses member population and no device-type restriction, passed as null.
		return searchByTemplate(group, true, null);
	}
	public Collection<String> findAllMembers(String groupId) throws TklmDataStoreException {
		
		String methodName = "findAllMembers(groupId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		
		GroupMemberSearch search = GroupMemberSearch.getInstance();
		Collection<String> members = search.findAllMembers(groupId);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, members);
			
		return members;
	}	
	
	/**
	 * Unlike findAllMembers, this asks the member search for member keys limited by count.
	 */
	public List<String> findMembers(String groupId, int count) throws TklmDataStoreException {
		
		String methodName = "findAllMembers(groupId, count)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		
		GroupMemberSearch search = GroupMemberSearch.getInstance();
		List<String> members = search.findAllMemberKeys(groupId,count);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, members);
			
		return members;
	}	
	public int getMemberCountInGroup(String groupId) throws TklmDataStoreException {
		
		String methodName = "getMemberCountInGroup(groupId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		int count = 0;
		
		GroupMemberSearch search = GroupMemberSearch.getInstance();
		count = search.getMemberCountInGroup(groupId);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, count);
			
		return count;
	}	
	/**
	 * memberType is not used in the lookup, so a match on member and group ids counts regardless
	 * of type.
	 */
	public boolean memberExists(String memberId, String groupId, int memberType) throws TklmDataStoreException {
		TklmGroupMember member = GroupMemberSearch.getInstance().lookup(memberId, groupId);
		return (member != null);
	}

	/**
	 * Check if the member is present in any other group. Returns the last such group found,
	 * or null if the member is in no other group
	 * @param memberId
	 * @param groupId
	 * @return id of another group with the member present
	 * @throws TklmDataStoreException
	 */
	public String memberExistsInOtherGroups(String memberId, String groupId) throws TklmDataStoreException {
		// Each membership row of the member is scanned, and every row in a different group
		// overwrites the result. For example, rows in groups G, A and B with groupId G return B.
		String otherGroupId = null;
		Collection<TklmGroupMember> memberList = null;
		TklmGroupMember nextGroupMember;
		
		memberList = GroupMemberSearch.getInstance().searchByMemberId(memberId);
		if(memberList != null && memberList.size() > 0) {
			Iterator<TklmGroupMember> it = memberList.iterator();
			while(it.hasNext()) {
				nextGroupMember = it.next();
				if(nextGroupMember.getGroupId().equals(groupId)) {
					continue;
				}
				else {
					otherGroupId = nextGroupMember.getGroupId();
				}
			}
		}
		return otherGroupId;
	}
	
	/**
	 * Check if any members of the group are assigned to any device, if yes then throw an exception and stop group deletion
	 * @param group
	 * @throws KeyAttachedToDeviceException, 
	 */
	
	private void checkAttachedDevice(KLMGroup group) throws KeyAttachedToDeviceException, TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "checkAttachedDevice");	
		
		Collection<KLMDevice> devicesAttachedToKey = null;
		KLMDevice deviceSearch = new KLMDevice();
		// need to check if the group has any members assigned to any device, if yes then stop processing the group delete
		deviceSearch.setSymAlias(group.getGroupName());
		DeviceMetaDataSearch dds = new DeviceMetaDataSearch();
		devicesAttachedToKey = dds.searchByTemplate(deviceSearch, null);
		if(devicesAttachedToKey != null && devicesAttachedToKey.size() > 0) {
			throw formatExceptionMessage(devicesAttachedToKey, group);	
		}
		debug.exit("klmstoreapi", CLASS_NAME, "checkAttachedDevice");
	}
	
	private KeyAttachedToDeviceException formatExceptionMessage(Collection<KLMDevice> devicesAttachedToKey, KLMGroup group) {

		String deviceSerialNos = null;
		Iterator<KLMDevice> it = devicesAttachedToKey.iterator();
		KLMDevice device = null;
		boolean first = true;
		
		while(it.hasNext()) {
			device = it.next();
			if(first) {
				deviceSerialNos = device.getSerialNumber();
				first = false;
			}
			else {
				// Serial numbers are joined with commas in iteration order, for example
				// "S1,S2,S3". A single device gives just its serial.
				deviceSerialNos = deviceSerialNos.concat(","+device.getSerialNumber());
			}
		}
		KeyAttachedToDeviceException kade = new KeyAttachedToDeviceException("CTGKM0855E", 
																new Object[] {group.getUuid(),  group.getGroupName(),deviceSerialNos});
		kade.setObjectType(TklmDataStoreException.OBJECT_TYPE.GROUP);
		kade.setObjectUUID(group.getUuid());
		// The exception carries the group uuid and name, the joined serials and the full device
		// collection for the caller.
		kade.setDevicesAttached(devicesAttachedToKey);		
		
		return kade;
	}
	
	/* read from DataStoreConfig the params of sql delete, e.g. how many records to delete at a time and how long to keep deleting them
	*/
	private void setGroupDeleteParamsSQL() throws TklmDataStoreException {
		// Integer.valueOf throws NumberFormatException for a missing (null) or non-numeric value,
		// which the catch below absorbs.
		String groupDeleteSizeStr = (String)DataStoreConfig.getInstance().get(KEYGROUP_DELETE_SIZE_PROP);
		String groupDeletePTimeStr = (String)DataStoreConfig.getInstance().get(KEYGROUP_DELETE_PTIME_PROP);
		String methodName = "setGroupDeleteParamsSQL";

		try {
			// The size is assigned before the time is parsed, so a valid size with an invalid time
			// keeps the new size and the previous time value.
			groupDeleteSize =  Integer.valueOf(groupDeleteSizeStr);
			groupDeletePTime = Integer.valueOf(groupDeletePTimeStr);
			
			debug.trace("klmstoreapi", CLASS_NAME, methodName, KEYGROUP_DELETE_SIZE_PROP+"="+groupDeleteSizeStr);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, KEYGROUP_DELETE_PTIME_PROP+"="+groupDeletePTimeStr);
		} catch (NumberFormatException numFormatEx) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "Exception encountered: "+numFormatEx.toString());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "Using Defaults: "+KEYGROUP_DELETE_SIZE_PROP+"="+groupDeleteSize);
		}
	}	
	
	/*Searching all the key groups with unused key count less than the input percentage.
	 * 
	 * @param percentage used in the query
	 *        deviceId list used in the query
	 * @return list of KLMKeygroups
	 */
	public List<KLMKeyGroup> searchKeyGroups(int percentage, int[] deviceTypeIds) throws TklmDataStoreException {
		String methodName = "getUnusedKeyCountInGroup(percentage)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
			
		GroupSearch search = GroupSearch.getInstance();
		// The percentage and device type ids are passed unchanged to GroupSearch, which builds the
		// query. The traced exit value is the list size, or 0 when the result is null.
		List<KLMKeyGroup> keyGroupList = search.searchKeyGroups(percentage, deviceTypeIds);
			
		debug.exit("klmstoreapi", CLASS_NAME, methodName, (keyGroupList != null) ? keyGroupList.size():0);
			
		return keyGroupList;
	}
	
	public List<KLMKeyGroup> searchKeyGroups(int percentage, int[] deviceTypeIds, int offset, int count, String sortCol, 
			Map<String, String> filters, boolean needCount,CountHolder cntHolder) throws TklmDataStoreException {
		String methodName = "getUnusedKeyCountInGroup(percentage)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		GroupSearch search = GroupSearch.getInstance();
		// Same delegation as above with paging, sorting, filtering and an optional total count
		// written to cntHolder.
		List<KLMKeyGroup> keyGroupList = search.searchKeyGroups(percentage, deviceTypeIds, offset, count, sortCol, filters, needCount,cntHolder);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, (keyGroupList != null) ? keyGroupList.size():0);
			
		return keyGroupList;
	}
}
