/*
 * Exposes group management as an MBean by forwarding each call to a GroupService fetched once from
 * ServiceFactory at construction, with null as the service's first argument in every call. The
 * listing methods first map a textual type to a numeric group type: "keygroup" or "devicegroup",
 * compared case-insensitively. Any other value is rejected with KLMException code CTGKM0561E
 * before the service is reached. One-argument listing variants pass null for the device type,
 * while two-argument variants forward the caller's device type. The key-serving, key-group and
 * counting methods delegate without entry or exit tracing.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.mbeans.GroupServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.util.Collection;
import java.util.List;

public class GroupServiceMBeanImpl extends RuntimeCollaborator implements GroupServiceMBean {

	private static final String className = GroupServiceMBeanImpl.class.getName();
    private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Assigned once in the constructor; a ServiceFactory failure aborts construction with
	 * KLMException.
	 */
	private GroupService groupService;

	public static final String ID = "GroupServiceMBeanId";

	public GroupServiceMBeanImpl() throws KLMException {
		groupService = ServiceFactory.getGroupService();
	}

	@Override
	public void createGroup(KLMGroup group) throws KLMException {
		debug.entry("klmmbean", className, "createGroup");
		groupService.createGroup(null, group);
		debug.exit("klmmbean", className, "createGroup");
	}

	@Override
	public void addGroupEntry(Object entry, KLMGroup group)
			throws KLMException {
		debug.entry("klmmbean", className, "addGroupEntry");
		groupService.addGroupEntry(null, entry, group);
		debug.exit("klmmbean", className, "addGroupEntry");
	}

	@Override
	public KLMGroup getGroup(KLMGroup groupTemplate) throws KLMException {
		debug.entry("klmmbean", className, "getGroup");
		KLMGroup group = groupService.getGroup(null, groupTemplate);
		debug.exit("klmmbean", className, "getGroup");
		return group;
	}

	@Override
	public Collection<KLMGroup> getGroups(String type) throws KLMException {
		debug.entry("klmmbean", className, "getGroups");
		int groupType;
		// type must be non-null because equalsIgnoreCase is called on it; "KeyGroup" maps to the
		// KEY group type, while "devices" throws with the offending value as the message argument.
		if(type.equalsIgnoreCase("keygroup")) {
			groupType = KLMGroup.GROUP_TYPE.KEY.getGroupType();
		} else if (type.equalsIgnoreCase("devicegroup")) {
			groupType = KLMGroup.GROUP_TYPE.DEVICE.getGroupType();
		} else {
			throw new KLMException("CTGKM0561E", new Object[]{type});
		}
		// The trailing null means no device type is given for this lookup.
		Collection<KLMGroup> groups = groupService.getGroups(null, groupType, null);
		debug.exit("klmmbean", className, "getGroups");
		return groups;
	}

	@Override
	public Collection<KLMGroup> getGroupsWithoutMembers(String type) throws KLMException {
		debug.entry("klmmbean", className, "getGroupsgetGroupsWithoutMembers");
		int groupType;
		if(type.equalsIgnoreCase("keygroup")) {
			groupType = KLMGroup.GROUP_TYPE.KEY.getGroupType();
		} else if (type.equalsIgnoreCase("devicegroup")) {
			groupType = KLMGroup.GROUP_TYPE.DEVICE.getGroupType();
		} else {
			throw new KLMException("CTGKM0561E", new Object[]{type});
		}
		// Uses the same type mapping as getGroups but calls the service's getGroupsWithoutMembers.
		Collection<KLMGroup> groups = groupService.getGroupsWithoutMembers(null, groupType, null);
		debug.exit("klmmbean", className, "getGroupsgetGroupsWithoutMembers");
		return groups;
	}

	@Override
	public void deleteGroupEntry(Object entry, KLMGroup group)
			throws KLMException {
		debug.entry("klmmbean", className, "deleteGroupEntry");
		groupService.deleteGroupEntry(null, entry, group);
		debug.exit("klmmbean", className, "deleteGroupEntry");
	}

	@Override
	public void updateGroupEntries(Collection entries, KLMGroup group)
			throws KLMException {
		debug.entry("klmmbean", className, "updateGroupEntries");
		groupService.updateGroupEntries(null, entries, group);
		debug.exit("klmmbean", className, "updateGroupEntries");
	}

	@Override
	public void deleteGroup(String uuid) throws KLMException {
		debug.entry("klmmbean", className, "deleteGroup");
		groupService.deleteGroup(null, uuid);
		debug.exit("klmmbean", className, "deleteGroup");
	}

	@Override
	public void updateGroupEntry(String groupUuid, KLMGroup groupAttrs)
			throws KLMException {
		debug.entry("klmmbean", className, "updateGroupEntry");
		groupService.updateGroupEntry(null, groupUuid, groupAttrs);
		debug.exit("klmmbean", className, "updateGroupEntry");
	}

	@Override
	public KLMKey getNextKey(KLMKeyGroup group) throws NoKeyToServeException, KLMException {
		// Untraced; NoKeyToServeException and KLMException from the service reach the caller
		// unchanged.
		return groupService.getNextKey(null, group);
	}

	@Override
	public KLMKey getToBeNextKey(KLMKeyGroup group) throws NoKeyToServeException, KLMException {
		return groupService.getToBeNextKey(null, group);
	}

	@Override
	public List<KLMKeyGroup> getKeyGroups(Integer percentage) throws KLMException {
		// The percentage is forwarded as given, with null as the device type; the two-argument
		// overload forwards a device type instead.
		return groupService.getKeyGroups(null, percentage, null);
	}

	@Override
	public Collection<KLMGroup> getGroups(String type, String deviceType) throws KLMException {
		debug.entry("klmmbean", className, "getGroups");
		int groupType;
		// Same mapping and rejection as the one-argument getGroups; deviceType is forwarded
		// without any check and may be null.
		if(type.equalsIgnoreCase("keygroup")) {
			groupType = KLMGroup.GROUP_TYPE.KEY.getGroupType();
		} else if (type.equalsIgnoreCase("devicegroup")) {
			groupType = KLMGroup.GROUP_TYPE.DEVICE.getGroupType();
		} else {
			throw new KLMException("CTGKM0561E", new Object[]{type});
		}
		Collection<KLMGroup> groups = groupService.getGroups(null, groupType, deviceType);
		debug.exit("klmmbean", className, "getGroups");
		return groups;
	}

	@Override
	public Collection<KLMGroup> getGroupsWithoutMembers(String type, String deviceType) throws KLMException {
		debug.entry("klmmbean", className, "getGroupsgetGroupsWithoutMembers");
		int groupType;
		if(type.equalsIgnoreCase("keygroup")) {
			groupType = KLMGroup.GROUP_TYPE.KEY.getGroupType();
		} else if (type.equalsIgnoreCase("devicegroup")) {
			groupType = KLMGroup.GROUP_TYPE.DEVICE.getGroupType();
		} else {
			throw new KLMException("CTGKM0561E", new Object[]{type});
		}
		Collection<KLMGroup> groups = groupService.getGroupsWithoutMembers(null, groupType, deviceType);
		debug.exit("klmmbean", className, "getGroupsgetGroupsWithoutMembers");
		return groups;
	}

	@Override
	public List<KLMKeyGroup> getKeyGroups(Integer percentage, String deviceType) throws KLMException {
		return groupService.getKeyGroups(null, percentage, deviceType);
	}

	@Override
	public int countDevicesReferencingKeyGroup(KLMGroup groupTemplate) throws KLMException {
		// The count comes straight from the service; no tracing wraps this call.
		return groupService.countDevicesReferencingKeyGroup(null, groupTemplate);
	}
}
