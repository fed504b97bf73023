/*
 * Holds one shared proxy of GroupServiceMBean, built on the first getInstance call through
 * MBeanLookup, and forwards each key-group call to it with its arguments unchanged. Results and
 * exceptions are the MBean's own; this class keeps no state besides the cached instance and its
 * proxy.
 */
package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.mbeans.GroupServiceMBean;

import java.util.Collection;
import java.util.List;

/**
 * Client of the group MBean (GroupServiceMBean): key groups and their members.
 */
public class GroupService {

	private static GroupService instance;

	private final GroupServiceMBean mbean;

	private GroupService(GroupServiceMBean mbean) {
		this.mbean = mbean;
	}

	/**
	 * Synchronized lazy creation; if MBeanLookup finds no MBean of type GroupServiceMBean its
	 * KLMException passes through, the field stays null and the next call retries.
	 */
	public static synchronized GroupService getInstance() throws KLMException {
		if (instance == null) {
			instance = new GroupService(MBeanLookup.getProxy(GroupServiceMBean.class));
		}
		return instance;
	}

	public KLMGroup getGroup(KLMGroup groupTemplate) throws KLMException {
		return mbean.getGroup(groupTemplate);
	}

	public Collection<KLMGroup> getGroups(String type) throws KLMException {
		return mbean.getGroups(type);
	}

	/**
	 * Same as the one-argument getGroups plus a deviceType String, which goes to the MBean's
	 * two-argument overload.
	 */
	public Collection<KLMGroup> getGroups(String type, String deviceType) throws KLMException {
		return mbean.getGroups(type, deviceType);
	}

	public Collection<KLMGroup> getGroupsWithoutMembers(String type) throws KLMException {
		return mbean.getGroupsWithoutMembers(type);
	}

	public void deleteGroupEntry(Object entry, KLMGroup group) throws KLMException {
		mbean.deleteGroupEntry(entry, group);
	}

	public void deleteGroup(String uuid) throws KLMException {
		mbean.deleteGroup(uuid);
	}

	public void updateGroupEntry(String groupUuid, KLMGroup groupAttrs) throws KLMException {
		mbean.updateGroupEntry(groupUuid, groupAttrs);
	}

	/**
	 * Declares NoKeyToServeException next to KLMException, so callers can catch the no-key case
	 * apart from other failures.
	 */
	public KLMKey getToBeNextKey(KLMKeyGroup group) throws NoKeyToServeException, KLMException {
		return mbean.getToBeNextKey(group);
	}

	public List<KLMKeyGroup> getKeyGroups(Integer percentage) throws KLMException {
		return mbean.getKeyGroups(percentage);
	}

	public int countDevicesReferencingKeyGroup(KLMGroup groupTemplate) throws KLMException {
		return mbean.countDevicesReferencingKeyGroup(groupTemplate);
	}
}
