/*
 * Handles key group requests that carry the caller's KLMUserSession, passing that session to
 * KeyGroupServiceSpi along with every request. Groups are created, looked up, filled and deleted
 * by group id, UUID or name, and come back as KMTKeyGroup objects. Arguments and results pass
 * through unchanged, and the constructor is public.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroupMember;
import com.ibm.tklm.server.api.spi.KeyGroupServiceSpi;

import java.util.List;

public class KeyGroupService implements KLMService {

	private KeyGroupServiceSpi spi;

	public KeyGroupService(KeyGroupServiceSpi spi) {
		this.spi = spi;
	}

	/**
	 * Creates a group and its members in one SPI call. The type is an int code, and members are
	 * given as a list of UUID strings.
	 */
	public KMTKeyGroup addKeyGroupWithMembers(KLMUserSession userSession,
			String keyGroupName, int keyGroupType, String description,
			String referenceId, List<String> strKeyGroupMembersUuid)
			throws KLMException {

		return spi.addKeyGroupWithMembers(userSession, keyGroupName,
				keyGroupType, description, referenceId, strKeyGroupMembersUuid);
	}

	/**
	 * Despite the plural name, forwards one member to the SPI's addKeyGroupMember and returns the
	 * member the SPI gives back.
	 */
	public KMTKeyGroupMember addKeyGroupMembers(KLMUserSession userSession,
			String groupId, KMTKeyGroupMember keyGroupMember)
			throws KLMException {

		return spi.addKeyGroupMember(userSession, groupId, keyGroupMember);
	}

	public void deleteKeyGroup(KLMUserSession userSession, String groupId)
			throws KLMException {

		spi.deleteKeyGroup(userSession, groupId);

	}

	public void deleteKeyGroupMember(KLMUserSession userSession, String groupId)
			throws KLMException {

		spi.deleteKeyGroupMember(userSession, groupId);

	}

	/**
	 * Looks a group up by UUID. The next method looks one up by name through a separate SPI call.
	 */
	public KMTKeyGroup searchKeyGroup(KLMUserSession userSession,
			String keyGroupUUID) throws KLMException {

		return spi.searchKeyGroup(userSession, keyGroupUUID);
	}

	public KMTKeyGroup searchKeyGroupByName(KLMUserSession userSession,
			String keyGroupName) throws KLMException {

		return spi.searchKeyGroupByName(userSession, keyGroupName);
	}

	public List<KMTKeyGroupMember> getKeyGroupMembersForAKeyGroup(
			KLMUserSession userSession, String groupId) throws KLMException {

		return spi.getKeyGroupMembersForAKeyGroup(userSession, groupId);
	}

	/**
	 * Adds a group from a ready-built KMTKeyGroup object instead of separate fields, and returns
	 * the group from the SPI.
	 */
	public KMTKeyGroup addKeyGroup(KLMUserSession userSession,
			KMTKeyGroup kmtKeyGroup) throws KLMException {

		return spi.addKeyGroup(userSession, kmtKeyGroup);
	}

}
