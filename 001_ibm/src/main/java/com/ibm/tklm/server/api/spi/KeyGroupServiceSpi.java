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
	 * Creates a group with its members. groupUsageMask is an int bit mask, and the members are
	 * given by string in the list.
	 */
	public abstract KMTKeyGroup addKeyGroupWithMembers(KLMUserSession userSession,
			String groupName, int groupUsageMask, String groupDescription, String groupOwner,
			List<String> groupMembers) throws KLMException;

	public abstract KMTKeyGroupMember addKeyGroupMember(KLMUserSession userSession,
				String groupName, KMTKeyGroupMember groupMember) throws KLMException;

	/**
	 * Groups are deleted by name, but members are deleted by their oid.
	 */
	public abstract void deleteKeyGroup(KLMUserSession userSession, String keyGroupName) throws KLMException;

	public abstract void deleteKeyGroupMember(KLMUserSession userSession, String groupMemberOid) throws KLMException;

	/**
	 * searchKeyGroup and searchKeyGroupByName are separate methods that both take a group name.
	 */
	public abstract KMTKeyGroup searchKeyGroup(KLMUserSession userSession, String groupName) throws KLMException;

	public abstract KMTKeyGroup searchKeyGroupByName(KLMUserSession userSession, String groupName) throws KLMException;

	public abstract List<KMTKeyGroupMember> getKeyGroupMembersForAKeyGroup(KLMUserSession userSession,
			String groupName) throws KLMException;

	/**
	 * Adds a group from a prepared group object and returns a KMTKeyGroup.
	 */
	public abstract KMTKeyGroup addKeyGroup(KLMUserSession userSession, KMTKeyGroup kmtKeyGroup) throws KLMException;
}
