package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMService;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Contract for groups and their members, plus key selection from key groups.
 */
public abstract class GroupServiceSpi implements KLMService {

	public abstract void createGroup(KLMUserSession userSession, KLMGroup group)
			throws KLMException;

	/**
	 * The entry is typed as Object, so implementations decide which entry kinds they accept.
	 */
	public abstract void addGroupEntry(KLMUserSession userSession,
			Object entryName, KLMGroup group) throws KLMException;

	public abstract KLMGroup getGroup(KLMUserSession userSession,
			KLMGroup groupTemplate) throws KLMException;

	public abstract void deleteGroupEntry(KLMUserSession userSession,
			Object entryName, KLMGroup group) throws KLMException;

	public abstract void deleteGroup(KLMUserSession userSession,
			String groupName) throws KLMException;

	/**
	 * Returns the key to serve now. getToBeNextKey is declared separately and returns the key that
	 * follows. Both throw NoKeyToServeException.
	 */
	public abstract KLMKey getNextKey(KLMUserSession userSession,
			KLMKeyGroup klmKey) throws NoKeyToServeException, KLMException;

	public abstract KLMKey getToBeNextKey(KLMUserSession userSession,
			KLMKeyGroup klmKey) throws NoKeyToServeException, KLMException;

	public abstract void updateGroupEntry(KLMUserSession userSession,
			String groupType, KLMGroup group) throws KLMException;

	/**
	 * Entries is a raw Collection, so its element type is not checked at compile time.
	 */
	public abstract void updateGroupEntries(KLMUserSession userSession,
			Collection entries, KLMGroup group) throws KLMException;

	public abstract Collection<KLMGroup> getGroups(KLMUserSession userSession,
			int groupType, String groupName) throws KLMException;

	public abstract Collection<KLMGroup> getGroups(KLMUserSession userSession,
			int groupType, String groupName, int startIndex, int limit)
			throws KLMException;

	/**
	 * A separate variant of getGroups whose name says the groups come back without their members.
	 */
	public abstract Collection<KLMGroup> getGroupsWithoutMembers(
			KLMUserSession userSession, int groupType, String groupName)
			throws KLMException;

	public abstract List<KLMKeyGroup> getKeyGroups(KLMUserSession userSession,
			int groupType, String groupName) throws KLMException;

	/**
	 * Paged search. The ascending flag sets the sort direction on sortField, and countHolder is
	 * passed with the request.
	 */
	public abstract List<KLMKeyGroup> getKeyGroups(KLMUserSession userSession,
			int type, String patternString, int startIndex, int pageSize,
			String sortField, Map<String, String> filterValues,
			boolean ascending, CountHolder countHolder) throws KLMException;

	/**
	 * Counts the devices that reference the given group.
	 */
	public abstract int countDevicesReferencingKeyGroup(
			KLMUserSession userSession, KLMGroup group) throws KLMException;

	public abstract Collection<KLMGroup> getGroups(KLMUserSession userSession,
			int type, String patternString, int startIndex, int pageSize,
			String sortField, Map<String, String> filterValues,
			boolean ascending, CountHolder countHolder) throws KLMException;

	/**
	 * The only operation here that takes no user session.
	 */
	public abstract boolean memberExists(String objectClassFilter, String name)
			throws KLMException;

}
