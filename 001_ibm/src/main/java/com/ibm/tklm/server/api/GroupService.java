/*
 * A facade over a GroupServiceSpi for group and key-group work: creating, reading, updating and
 * deleting groups and their entries, picking keys from a key group, and listing groups. Every
 * method forwards its arguments unchanged to the spi method of the same name and returns that
 * result, so behaviour, checks and exceptions all come from the spi. The session is passed through
 * on each call, and no state is kept besides the spi.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.GroupServiceSpi;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GroupService
		implements KLMService
{
	private GroupServiceSpi spi;
	
	/**
	 * Package-private. The spi reference is fixed once constructed, and a null spi makes every
	 * later call fail with NullPointerException.
	 */
	GroupService(GroupServiceSpi spi)
	{
		this.spi = spi;
	}
	
	public void createGroup(KLMUserSession user, KLMGroup group)
			throws KLMException
	{
		spi.createGroup(user, group);
	}
	
	public void addGroupEntry(KLMUserSession user, Object entry, KLMGroup group)
			throws KLMException
	{
		spi.addGroupEntry(user, entry, group);
	}
	
	public void deleteGroupEntry(KLMUserSession user, Object entry, KLMGroup group) throws KLMException
	{
		spi.deleteGroupEntry(user, entry, group);
	}
	
	public void updateGroupEntries(KLMUserSession user, Collection entries, KLMGroup group) throws KLMException
	{
		spi.updateGroupEntries(user, entries, group);
	}
	
	public KLMGroup getGroup(KLMUserSession user, KLMGroup groupTemplate) throws KLMException
	{
		return spi.getGroup(user, groupTemplate);
	}
	
	public void deleteGroup(KLMUserSession user, String uuid) throws KLMException
	{
	    spi.deleteGroup(user, uuid);
	}
	
	/**
	 * getNextKey and getToBeNextKey both go straight to the spi. Because NoKeyToServeException is
	 * declared alongside KLMException, callers can catch the no-key case on its own.
	 */
	public KLMKey getNextKey(KLMUserSession user, KLMKeyGroup group)
		throws NoKeyToServeException, KLMException 
	{
		return spi.getNextKey(user, group);
	}
	
	public KLMKey getToBeNextKey(KLMUserSession user, KLMKeyGroup group)
		throws NoKeyToServeException, KLMException 
	{
		return spi.getToBeNextKey(user, group);
	}
	
	public void updateGroupEntry(KLMUserSession user, String groupUuid, KLMGroup groupAttrs)
			throws KLMException
	{
	    spi.updateGroupEntry(user, groupUuid, groupAttrs);
	}
	
	/**
	 * There are three getGroups overloads: a plain one, one that adds offset and count, and one
	 * that also adds a sort column, filters, a needCount flag and a CountHolder. All arguments go
	 * through as given.
	 */
	public Collection<KLMGroup> getGroups(KLMUserSession user, int type, String deviceType) throws KLMException {
	    return spi.getGroups(user, type, deviceType);
	}

	public Collection<KLMGroup> getGroups(KLMUserSession user, int type, String deviceType, int offset, int count) throws
			KLMException {
		return spi.getGroups(user, type, deviceType, offset, count);
	}

	public Collection<KLMGroup> getGroups(KLMUserSession user, int type, String deviceType, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws
	KLMException {
		return spi.getGroups(user, type, deviceType, offset, count, sortCol, filters, needCount, cntHolder);
	}
	
	public Collection<KLMGroup> getGroupsWithoutMembers(KLMUserSession user, int type, String deviceType) throws KLMException {
	    return spi.getGroupsWithoutMembers(user, type, deviceType);
	}
	
	public List<KLMKeyGroup> getKeyGroups(KLMUserSession user, int percentage, String deviceType)	throws KLMException {
		 return spi.getKeyGroups(user, percentage, deviceType);
	}
	
	/**
	 * Takes the same paging, sorting, filter and count arguments as the widest getGroups overload
	 * and forwards them unchanged, together with percentage and deviceType.
	 */
	public List<KLMKeyGroup> getKeyGroups(KLMUserSession user, int percentage, String deviceType, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException {
		return spi.getKeyGroups(user, percentage, deviceType, offset, count, sortCol, filters, needCount, cntHolder);
   }
	
	public int countDevicesReferencingKeyGroup(KLMUserSession user, KLMGroup groupTemplate) throws KLMException {
		return spi.countDevicesReferencingKeyGroup(user, groupTemplate);
	}
}
