/*
 * Declares a management interface for groups and key groups. Groups are created, read, listed by
 * group type and optionally device type through getGroups and getGroupsWithoutMembers, and edited
 * entry by entry through untyped Object entries. getNextKey and getToBeNextKey take a KLMKeyGroup
 * and may throw NoKeyToServeException besides KLMException.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;

import java.util.Collection;
import java.util.List;

public interface GroupServiceMBean {
	public static final String ID = "GroupServiceMBeanId";

	public void createGroup(KLMGroup group) throws KLMException;
	public void addGroupEntry(Object entry,KLMGroup group) throws KLMException;
	public KLMGroup getGroup(KLMGroup group) throws KLMException;
	public Collection<KLMGroup> getGroups(String groupType) throws KLMException;
	public Collection<KLMGroup> getGroupsWithoutMembers(String groupType) throws KLMException;
	public Collection<KLMGroup> getGroups(String groupType, String deviceType) throws KLMException;
	public Collection<KLMGroup> getGroupsWithoutMembers(String groupType, String deviceType) throws KLMException;
	public void deleteGroupEntry(Object entry, KLMGroup group) throws KLMException;
	public void deleteGroup(String groupUuid) throws KLMException;
	public void updateGroupEntry(String groupUuid, KLMGroup groupAttrs) throws KLMException;
	/**
	 * Takes a Collection<Object>, so a caller holding a typed collection such as
	 * Collection<KLMKey> must copy or cast it to pass it.
	 */
	public void updateGroupEntries(Collection<Object> entries, KLMGroup group) throws KLMException;
	public KLMKey getNextKey(KLMKeyGroup keyGroup) throws NoKeyToServeException, KLMException;
	public KLMKey getToBeNextKey(KLMKeyGroup keyGroup) throws NoKeyToServeException, KLMException;
	/**
	 * percentage is a boxed Integer, so null is accepted at the type level; results come back as
	 * an ordered List.
	 */
	public List<KLMKeyGroup> getKeyGroups(Integer percentage) throws KLMException;
	/**
	 * Same as the one-argument form, narrowed by device type.
	 */
	public List<KLMKeyGroup> getKeyGroups(Integer percentage, String deviceType) throws KLMException;
	public int countDevicesReferencingKeyGroup(KLMGroup group) throws KLMException;

}
