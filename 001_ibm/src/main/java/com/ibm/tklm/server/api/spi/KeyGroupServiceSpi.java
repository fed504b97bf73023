package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroupMember;
import com.ibm.tklm.server.api.KLMService;

import java.util.List;

/**
 * Contract for key groups and their members, scoped to a user session.
 */
public abstract class KeyGroupServiceSpi implements KLMService {

	/**
	 * Creates a group with its members. keyGroupType is an int, and the members are given by
	 * their UUID strings in the list.
	 */
	public abstract KMTKeyGroup addKeyGroupWithMembers(KLMUserSession userSession,
			String keyGroupName, int keyGroupType, String description, String referenceId,
			List<String> listKeyGroupMembersUuid) throws KLMException;

	public abstract KMTKeyGroupMember addKeyGroupMember(KLMUserSession userSession,
				String groupId, KMTKeyGroupMember keyGroupMember) throws KLMException;

	/**
	 * Both take the group id: one deletes the group, the other deletes all of its members.
	 */
	public abstract void deleteKeyGroup(KLMUserSession userSession, String groupId) throws KLMException;

	public abstract void deleteKeyGroupMember(KLMUserSession userSession, String groupId) throws KLMException;

	/**
	 * searchKeyGroup looks a group up by its UUID, and searchKeyGroupByName by its name.
	 */
	public abstract KMTKeyGroup searchKeyGroup(KLMUserSession user, String UUID) throws KLMException;

	public abstract KMTKeyGroup searchKeyGroupByName(KLMUserSession user, String groupName) throws KLMException;

	public abstract List<KMTKeyGroupMember> getKeyGroupMembersForAKeyGroup(KLMUserSession user,
			String groupId) throws KLMException;

	/**
	 * Adds a group from a prepared group object and returns a KMTKeyGroup.
	 */
	public abstract KMTKeyGroup addKeyGroup(KLMUserSession user, KMTKeyGroup kmtKeyGroup) throws KLMException;
}
