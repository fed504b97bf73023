package com.ibm.tklm.keyserver.ekm.km;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.GroupServiceImpl;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;

import java.util.List;

/**
 * The key manager of the tape-drive key server: key store records and the key groups whose keys
 * are served round robin, all kept in the server's data store.
 */
public class KeyMgrImpl {

	private static final String CLASS_NAME = KeyMgrImpl.class.getName();
	private static final String STOP_ROUND_ROBIN = "stopRoundRobinKeyGrps";
	private static KeyMgrImpl instance = null;
	private final KMSDebug debug = KMSDebug.getDebug();

	private KeyMgrImpl() {
	}

	/**
	 * The instance is created on first use. Because the method is synchronized, two threads
	 * calling it first never make two instances.
	 */
	public static synchronized KeyMgrImpl getInstance() throws KLMException {
		if (instance == null) {
			instance = new KeyMgrImpl();
		}
		return instance;
	}

	/**
	 * The record of the named key store, or null when there is none.
	 */
	public KLMKeyStore getKLMKeyStore(String keyStoreName) throws KLMException {
		debug.entry("keymanager", CLASS_NAME, "getKLMKeyStore", keyStoreName);
		KLMKeyStore ks = APIUtil.getDataStore().getKeyStoreMeta(keyStoreName);
		debug.exit("keymanager", CLASS_NAME, "getKLMKeyStore", ks);
		return ks;
	}

	/**
	 * The named key group, or null when no key group has that name.
	 */
	public KLMKeyGroup getKeyGroup(String groupName, String groupType) throws KLMException {
		debug.entry("keymanager", CLASS_NAME, "getKeyGroup", new Object[] { groupName, groupType });
		KLMGroup template = new KLMGroup();
		template.setGroupName(groupName);
		template.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
		KLMGroup group = null;
		// A KLMException from the lookup is only traced, so a store failure and a missing group
		// both end as null.
		try {
			group = new GroupServiceImpl().getGroup(template);
		} catch (KLMException e) {
			debug.trace("keymanager", CLASS_NAME, "getKeyGroup", e);
		}
		// A group that is not a KLMKeyGroup also yields null.
		KLMKeyGroup keyGroup = group instanceof KLMKeyGroup ? (KLMKeyGroup) group : null;
		debug.exit("keymanager", CLASS_NAME, "getKeyGroup", keyGroup);
		return keyGroup;
	}

	/**
	 * Whether the key group exists.
	 */
	public boolean keyGroupExists(String groupName, String groupType) throws KLMException {
		return getKeyGroup(groupName, groupType) != null;
	}

	/**
	 * Whether the key group exists and has keys.
	 */
	public boolean keyGroupHasKeys(String groupName, String groupType) throws KLMException {
		return hasKeys(getKeyGroup(groupName, groupType));
	}

	/**
	 * Whether keys can be served from the group: it has at least one key.
	 */
	public boolean hasKeys(KLMKeyGroup group) {
		if (group == null) {
			return false;
		}
		List<String> keyIds = group.getKeyIDs();
		return keyIds != null && !keyIds.isEmpty();
	}

	/**
	 * The next key of the group, round robin: the member after the last one served, wrapping to
	 * the first (unless stopRoundRobinKeyGrps is true, when the end of the group ends serving).
	 * The member served becomes the group's last active member.
	 */
	public KLMKey getNextKey(String groupName, String groupType) throws KLMException {
		debug.entry("keymanager", CLASS_NAME, "getNextKey", new Object[] { groupName, groupType });
		KLMKeyGroup group = getKeyGroup(groupName, groupType);
		if (!hasKeys(group)) {
			debug.exit("keymanager", CLASS_NAME, "getNextKey", "no keys");
			return null;
		}
		List<String> keyIds = group.getKeyIDs();
		// Serving starts at the first key when no last member is recorded or the recorded one is
		// no longer in the list.
		int next = 0;
		String last = group.getLastActiveMember();
		if (last != null) {
			int index = keyIds.indexOf(last);
			if (index >= 0) {
				next = index + 1;
				// Example: with keys [a, b, c] and c served last, index 2 gives next 3, which
				// wraps to 0 and serves a.
				if (next >= keyIds.size()) {
					// Only the text true, in any case, stops the wrap. Any other value, or none,
					// wraps to the first key.
					if ("true".equalsIgnoreCase((String) TKLMUtil.getConfig().get(STOP_ROUND_ROBIN))) {
						throw new NoKeyToServeException("CTGKM0435E");
					}
					next = 0;
				}
			}
		}
		String keyUuid = keyIds.get(next);
		// The member is recorded before the key is read, so the round robin advances even when the
		// read fails.
		setLastActiveMember(group, keyUuid);
		KLMKey key = APIUtil.getKMIPDataStore().getKey(keyUuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
		debug.exit("keymanager", CLASS_NAME, "getNextKey", key);
		return key;
	}

	/**
	 * Records the key at index lastKeyID of the group as the last one served.
	 */
	public void updateLastKeyServed(String groupName, String client, int lastKeyID, String keyStoreName) throws KLMException {
		debug.entry("keymanager", CLASS_NAME, "updateLastKeyServed",
				new Object[] { groupName, client, lastKeyID, keyStoreName });
		KLMKeyGroup group = getKeyGroup(groupName, null);
		// A group without keys or an index outside the key list is ignored without error.
		if (hasKeys(group) && lastKeyID >= 0 && lastKeyID < group.getKeyIDs().size()) {
			setLastActiveMember(group, group.getKeyIDs().get(lastKeyID));
		}
		debug.exit("keymanager", CLASS_NAME, "updateLastKeyServed");
	}

	private void setLastActiveMember(KLMKeyGroup group, String keyUuid) throws KLMException {
		// Only the version and the new last member are set on the update, so no other field of the
		// group is written.
		KLMKeyGroup update = new KLMKeyGroup();
		update.setVersion(group.getVersion());
		update.setLastActiveMember(keyUuid);
		APIUtil.getDataStore().updateGroup(group.getUuid(), update);
	}
}
