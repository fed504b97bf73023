/*
 * Creates, finds and deletes key groups and their members by passing each request straight to the
 * data store that the constructor fetches from APIUtil. Only addKeyGroupWithMembers builds the
 * group itself. It gives the group a new UUID from UUIDFactory, stores it, then stores one member
 * per given UUID, looking up each member's type in the store first. It then records a success
 * audit event through the shared static audit object. The user session arguments are accepted but
 * not read by any method here.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.KeyGroupMgmt_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroupMember;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.KeyGroupServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.List;

public class KeyGroupServiceImpl extends KeyGroupServiceSpi {
	private static final String CLASS_NAME = KeyGroupServiceImpl.class.getName();
	/**
	 * Debug and audit come from APIUtil once per class and are shared by all instances; audit may
	 * be null, which the audit helper checks.
	 */
	private static KMSDebug debug = APIUtil.getDebug();
	private static Audit audit = APIUtil.getAudit();

	private static final APIUtil util = new APIUtil();
	/**
	 * Set by the constructor; every public method depends on it being non-null.
	 */
	private DataStoreLocal store = null;
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");

	private AuthorizationService authService = ServiceFactory.getAuthorizationService();
	private Config config = Config.getInstance();

	/**
	 * The data store is fetched before the try, so a failure there is not traced here; only a
	 * failure getting the authorization service is traced and wrapped in a KLMException.
	 */
	public KeyGroupServiceImpl() throws KLMException {
		store = APIUtil.getDataStore();
		try {

			authService = ServiceFactory.getAuthorizationService();
		} catch (Exception e) {
			debug.trace("server", CLASS_NAME, "init", e);
			throw new KLMException(e);
		}
	}
	
	/**
	 * The group is stored before any member, so the group's UUID exists when members point to it.
	 * The member list must be non-null, because it is iterated after the group is already saved.
	 * An exception while adding a member leaves the group and earlier members in place and skips
	 * the audit.
	 */
	@Override
	public KMTKeyGroup addKeyGroupWithMembers(KLMUserSession userSession,
			String keyGroupName, int keyGroupType, String description,
			String referenceId, List<String> listKeyGroupMembersUuid)
			throws KLMException {
		String METHOD_NAME = "addKeyGroupWithMembers(userSession, keyGroupName, keyGroupType,"
			+	"\tdescription, referenceId, strKeyGroupMembersUuid)";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		KMTKeyGroup keyGroup = new KMTKeyGroup();
		keyGroup.setUuid(UUIDFactory.getInstance().createUUID("KEYGROUP"));
		keyGroup.setName(keyGroupName);
		keyGroup.setKeyGroupType(keyGroupType);
		keyGroup.setDescription(description);
		keyGroup.setReferenceIdentifier(referenceId);
		// The store's returned object replaces the local one, and its UUID is what every member
		// below is linked to.
		keyGroup = store.addKeyGroup(keyGroup);
		KMTKeyGroupMember kmtKeyGroupMember;
		for (String groupMemberUuid : listKeyGroupMembersUuid) {
			kmtKeyGroupMember = new KMTKeyGroupMember();
			kmtKeyGroupMember.setGroupId(keyGroup.getUuid());
			// Each member's type comes from the store's answer for that member's UUID, via
			// getKeyGroupType.
			kmtKeyGroupMember.setMemberType(getKeyGroupType(groupMemberUuid));
			kmtKeyGroupMember.setMemberId(groupMemberUuid);
			store.addKeyGroupMember(keyGroup.getUuid(), kmtKeyGroupMember);
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Added :: "
					+ kmtKeyGroupMember.toString());
		}
		
		// Reached only after every member has been added without an exception.
		auditSuccess_KeyGorupMgmt(this, "show",
				"KeyGroupServiceImpl(). ", "addKeyGroup()");
		debug.trace("server", CLASS_NAME, METHOD_NAME, keyGroup.getUuid() + ", "
				+ keyGroup.getName());
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return keyGroup;
	}

	@Override
	public KMTKeyGroupMember addKeyGroupMember(KLMUserSession userSession,
			String groupId, KMTKeyGroupMember keyGroupMember)
			throws KLMException {
		String METHOD_NAME = "addKeyGroupMember(userSession, groupId, keyGroupMember)";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return store.addKeyGroupMember(groupId, keyGroupMember);
	}

	@Override
	public void deleteKeyGroup(KLMUserSession userSession, String groupId)
			throws KLMException {
		String METHOD_NAME = "deleteKeyGroup(user, groupId)";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		store.deleteKeyGroup(groupId);
		debug.exit("server", CLASS_NAME, METHOD_NAME);
	}

	/**
	 * Removes every member of the group named by groupId through deleteKeyGroupMembers; no single
	 * member is chosen.
	 */
	@Override
	public void deleteKeyGroupMember(KLMUserSession userSession,
			String groupId) throws KLMException {
		String METHOD_NAME = "deleteKeyGroupMemeber(user, groupId)";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		store.deleteKeyGroupMembers(groupId);

		debug.exit("server", CLASS_NAME, METHOD_NAME);
	}

	@Override
	public KMTKeyGroup searchKeyGroup(KLMUserSession user, String UUID)
			throws KLMException {
		String METHOD_NAME = "searchKeyGroup(user, UUID)";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		// Returns whatever the store returns for this UUID, including its result when nothing
		// matches.
		KMTKeyGroup keyGroup = store.searchKeyGroup(UUID);
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return keyGroup;
	}

	@Override
	public KMTKeyGroup searchKeyGroupByName(KLMUserSession user, String groupName)
			throws KLMException {
		String METHOD_NAME = "searchKeyGroupByName(user, groupName)";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		KMTKeyGroup keyGroup = store.searchKeyGroupByName(groupName);
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return keyGroup;
	}

	/**
	 * One store lookup per call; addKeyGroupWithMembers calls it once for each member UUID.
	 */
	private int getKeyGroupType(String groupUuid) throws KLMException {
		String METHOD_NAME = "searchKeyGroupByName(user, groupName)";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return store.getKeyGroupType(groupUuid);
	}

	@Override
	public List<KMTKeyGroupMember> getKeyGroupMembersForAKeyGroup(KLMUserSession user, String groupId) throws KLMException {
		String METHOD_NAME = "getKeyGroupMembersForAKeyGroup(groupId)";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return store.getKeyGroupMembersForAKeyGroup(groupId);
	}
	
	/**
	 * Records an event only when audit exists and is switched on for "key_group_type" success. The
	 * message is method followed by suffix, so "KeyGroupServiceImpl(). " plus "addKeyGroup()"
	 * gives "KeyGroupServiceImpl(). addKeyGroup()". A KLMException from auditing is only traced,
	 * so an audit failure never fails the key group operation.
	 */
	private void auditSuccess_KeyGorupMgmt(Object source, String action,
			String method, String suffix) {
		debug.entry("audit", "KeyGroupServiceImpl", "auditSuccess_KeyGorupMgmt()");
		if (audit == null) {
			return;
		}
		try {
			if (audit
					.isOn("key_group_type", "success")) {
				KeyGroupMgmt_Event event = new KeyGroupMgmt_Event(source, action,
						APIUtil.getCallerId(), true);
				event.setAuditMsg(method + suffix);
				audit.record(event);
			}
		} catch (KLMException ex) {
			debug.trace("replicationaudit", "KeyGroupServiceImpl",
					"auditSuccess_KeyGorupMgmt()", "Error logging Audit Event: \n" + ex.getMessage(), ex);
		}
		debug.exit("replicationaudit", "KeyGroupServiceImpl", "auditSuccess_KeyGorupMgmt()");
	}

	/**
	 * Unlike addKeyGroupWithMembers, this assigns no UUID, adds no members and writes no audit
	 * event; the caller's object goes to createKeyGroup as it is.
	 */
	@Override
	public KMTKeyGroup addKeyGroup(KLMUserSession user, KMTKeyGroup kmtKeyGroup)
			throws KLMException {
		String METHOD_NAME = "addKeyGroup(userSession, kmtKeyGroup)";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		return store.createKeyGroup(kmtKeyGroup);
	}

}
