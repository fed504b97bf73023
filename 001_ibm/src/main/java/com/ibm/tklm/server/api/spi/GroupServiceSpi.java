/*
 * Declares the group operations. It creates, reads, updates and deletes groups and their entries,
 * serves the next key of a key group, and lists groups or key groups, with optional paging,
 * sorting and filtering. Groups are located either by a template object or by a UUID string. Every
 * method except memberExists takes the caller's session.
 */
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

public abstract class GroupServiceSpi implements KLMService {

	public abstract void createGroup(KLMUserSession user, KLMGroup group)
			throws KLMException;

	/**
	 * The entry is an untyped Object, and the target group is found through groupTemplate.
	 * deleteGroupEntry uses the same pair of parameters.
	 */
	public abstract void addGroupEntry(KLMUserSession user,
			Object entry, KLMGroup groupTemplate) throws KLMException;

	public abstract KLMGroup getGroup(KLMUserSession user,
			KLMGroup groupTemplate) throws KLMException;

	public abstract void deleteGroupEntry(KLMUserSession user,
			Object entry, KLMGroup groupTemplate) throws KLMException;

	public abstract void deleteGroup(KLMUserSession user,
			String uuid) throws KLMException;

	/**
	 * Both key-serving methods declare NoKeyToServeException alongside KLMException, so callers
	 * can handle the case where there is no key to serve separately from other failures.
	 */
	public abstract KLMKey getNextKey(KLMUserSession user,
			KLMKeyGroup keyGroup) throws NoKeyToServeException, KLMException;

	public abstract KLMKey getToBeNextKey(KLMUserSession user,
			KLMKeyGroup keyGroup) throws NoKeyToServeException, KLMException;

	public abstract void updateGroupEntry(KLMUserSession user,
			String groupUuid, KLMGroup groupTemplate) throws KLMException;

	/**
	 * Entries come as a raw Collection, so element types are not checked at compile time.
	 */
	public abstract void updateGroupEntries(KLMUserSession user,
			Collection entries, KLMGroup groupTemplate) throws KLMException;

	public abstract Collection<KLMGroup> getGroups(KLMUserSession user,
			int type, String deviceType) throws KLMException;

	/**
	 * Adds offset and count paging to the three-argument form.
	 */
	public abstract Collection<KLMGroup> getGroups(KLMUserSession user,
			int type, String deviceType, int offset, int count)
			throws KLMException;

	public abstract Collection<KLMGroup> getGroupsWithoutMembers(
			KLMUserSession user, int type, String deviceType)
			throws KLMException;

	/**
	 * Returns a List of key groups, filtered by an int percentage and a device type.
	 */
	public abstract List<KLMKeyGroup> getKeyGroups(KLMUserSession user,
			int percentage, String deviceType) throws KLMException;

	/**
	 * Paged search, sorted on sortCol. The needCount flag and the cntHolder are passed with the
	 * request.
	 */
	public abstract List<KLMKeyGroup> getKeyGroups(KLMUserSession user,
			int percentage, String deviceType, int offset, int count,
			String sortCol, Map<String, String> filters,
			boolean needCount, CountHolder cntHolder) throws KLMException;

	public abstract int countDevicesReferencingKeyGroup(
			KLMUserSession user, KLMGroup groupTemplate) throws KLMException;

	/**
	 * The fullest group listing. It adds a sort column, string filters, and a needCount flag with
	 * a CountHolder for the total.
	 */
	public abstract Collection<KLMGroup> getGroups(KLMUserSession user,
			int type, String deviceType, int offset, int count,
			String sortCol, Map<String, String> filters,
			boolean needCount, CountHolder cntHolder) throws KLMException;

	/**
	 * Takes no session. Both the member and the group are given as id strings.
	 */
	public abstract boolean memberExists(String memberId, String groupId)
			throws KLMException;

}
