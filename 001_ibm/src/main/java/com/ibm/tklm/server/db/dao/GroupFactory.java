/*
 * Persists a new group as one KMT_GROUP row and then one KMT_GROUP_MEMBERS row per listed key,
 * certificate, device or subgroup. create first rejects a key-type group whose lowercased name is
 * already used as a key alias, then builds the column map with getNamedParametersMap, inserts it,
 * and copies the generated UUID and initial version back onto the group. createGroupMembers runs
 * afterwards because every member row uses that UUID as its GROUPID. Key and certificate members
 * are refused if another group already holds them, while device and subgroup members are written
 * without that check.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.EntityExistsInOtherGroupsException;
import com.ibm.tklm.common.exception.db.dao.KeyGroupCannotBeKeyAliasException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceGroup;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

class GroupFactory {
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static GroupFactory factory = null;
	private static final String className = GroupFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	public static GroupFactory getInstance() {
		if (factory == null) {
			factory = new GroupFactory();
		}
		return factory;
	}

	/**
	 * Returns null for a null group without touching the store; otherwise returns the same object
	 * with UUID and VERSION filled in from the inserted row.
	 */
	KLMGroup create(KLMGroup group) throws TklmDataStoreException {

		String methodName = "create(KLMGroup)";

		if (group == null) {
			return null;
		}

		debug.entry("klmstoreapi", className, "create(KLMGroup)",
				new Object[] { group.toString() });

		// A key group name must not already be used as a key alias
		if (group.getType() == KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
			debug.trace("klmstoreapi", className, "create(KLMGroup)",
					"Key Group Type");
			KeyStoreRelation ksr = new KeyStoreRelation();
			// The alias count is looked up with the lowercased name, and that lowercased form is
			// what the exception reports.
			String groupName = group.getGroupName().toLowerCase();
			int count = ksr.getCountByAlias(groupName);
			debug.trace("klmstoreapi", className, "create(KLMGroup)", "count="
					+ count);
			// Any match aborts before a row is written to either table.
			if (count > 0) {
				KeyGroupCannotBeKeyAliasException kgcke = new KeyGroupCannotBeKeyAliasException(
						new Object[] { groupName });
				throw kgcke;
			}
		}

		Insert insert = new Insert();

		// Insert a row into the KMT_GROUP table
		NamedParameters params = getNamedParametersMap(group);
		insert.execute("KMT_GROUP", "", params);
		// UUID and VERSION are read back from the map that getNamedParametersMap filled, so the
		// group carries exactly the values that were inserted.
		group.setUuid((String) params.getParamValue("UUID"));
		group.setVersion((Integer) params
				.getParamValue("VERSION"));

		debug.exit("klmstoreapi", className, "create(KLMGroup)",
				group == null ? null : group.toString());
		// Insert the group's member rows
		createGroupMembers(group);
		return group;
	}

	/**
	 * Construct a named parameters map for a KLMGroup
	 * 
	 */
	private NamedParameters getNamedParametersMap(KLMGroup group)
			throws TklmDataStoreException {

		String methodName = "getNamedParametersMap(KLMCertificate)";
		debug.entry("klmstoreapi", className, "getNamedParametersMap(KLMCertificate)");
		NamedParameters np = new NamedParameters();

		try {
			if (group instanceof KLMKeyGroup) {
				// Key groups get a separate UUID category in the KMT_GROUP table
				np.addParam("UUID", UUIDFactory.getInstance()
						.createUUID("KEYGROUP"));

			} else {
				np.addParam("UUID", UUIDFactory.getInstance()
						.createUUID("GROUP"));
			}
		} catch (KLMException ex) {
			// A UUID generation failure is rethrown as TklmDataStoreException carrying only the
			// original message.
			throw new TklmDataStoreException(ex.getMessage());
		}

		np.addParam("ACTIVESTATEDURATION", group.getActiveStateDuration());
		np.addParam("ACTIVATIONDATE",
				convertToTimestamp(group.getActivationDate()));
		np.addParam("GROUPNAME", group.getGroupName());
		np.addParam("GROUPTYPE", group.getType());
		np.addParam("INITIALIZATIONDATE",
				convertToTimestamp(group.getInitializationDate()));

		// Only key groups supply LASTACTIVEMEMBER; for other group types the column is left out of
		// the insert.
		if (group instanceof KLMKeyGroup) {
			KLMKeyGroup keyGroup = (KLMKeyGroup) group;
			np.addParam("LASTACTIVEMEMBER",
					keyGroup.getLastActiveMember());
		}

		int deviceType = group.getDeviceType();
		// -1 means no device type was set, so the ordinal of UNKNOWN is stored instead.
		if (deviceType == -1) {
			deviceType = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
		}
		np.addParam("DEVICE_TYPE_ID", deviceType);

		// define the initial version = 0.
		np.addParam("VERSION", 0);

		debug.exit("klmstoreapi", className, "getNamedParametersMap(KLMCertificate)");
		return np;
	}

	/**
	 * Keeps the millisecond value of the date; a null date gives a null Timestamp, so the column
	 * is inserted as null.
	 */
	private Timestamp convertToTimestamp(Date date) {

		String methodName = "convertToTimeStamp (Date)";

		Timestamp ts = null;
		debug.entry("klmstoreapi", className, "convertToTimeStamp (Date)",
				new Object[] { date });
		if (date != null) {
			ts = new Timestamp(date.getTime());
		}
		debug.exit("klmstoreapi", className, "convertToTimeStamp (Date)",
				date == null ? null : ts.toString());
		return ts;
	}

	/**
	 * Writes member rows in order: keys then certificates for a KLMKeyGroup, or devices for a
	 * KLMDeviceGroup, then subgroups for either. A group of any other class leaves subgroups null
	 * and gets no member rows.
	 */
	private void createGroupMembers(KLMGroup group)
			throws TklmDataStoreException {
		String groupId = group.getUuid();
		String otherGroupId = null;

		// Step 1: Create table entries for keys, certificates or devices as appropriate
		GroupMemberFactory memberFactory = GroupMemberFactory.getInstance();
		Collection<String> subgroups = null;
		Iterator<String> iter = null;

		if (group instanceof KLMKeyGroup) {
			KLMKeyGroup keyGroup = (KLMKeyGroup) group;
			Collection<String> keys = null;
			Collection<String> certs = null;
			keys = keyGroup.getKeyIDs();
			certs = keyGroup.getCertIDs();
			subgroups = keyGroup.getSubGroups();

			if (keys != null) {
				// Each key is checked against groups other than this one; the first key found
				// elsewhere throws, naming that key and the group holding it.
				for (iter = keys.iterator(); iter.hasNext();) {
					String keyUuid = iter.next();

					GroupEntity ge = GroupEntity.getInstance();
					otherGroupId = ge
							.memberExistsInOtherGroups(keyUuid, groupId);
					if (otherGroupId != null) {
						EntityExistsInOtherGroupsException eeex = new EntityExistsInOtherGroupsException(
								"CTGKM0851E", new Object[] { keyUuid,
										otherGroupId });
						eeex.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
						throw eeex;
					}

					TklmGroupMember groupMember = new TklmGroupMember();
					groupMember.setGroupId(groupId);
					groupMember.setMemberId(keyUuid);
					groupMember
							.setMemberType(KLMGroup.MEMBER_TYPE.KEY.getMemberType());
					memberFactory.create(groupMember);
				}
			}

			if (certs != null) {
				// Certificates go through the same other-group check as keys and are stored with
				// the CERTIFICATE member type.
				for (iter = certs.iterator(); iter.hasNext();) {
					String certUuid = iter.next();

					GroupEntity ge = GroupEntity.getInstance();
					otherGroupId = ge
					          .memberExistsInOtherGroups(certUuid, groupId);
					if (otherGroupId != null) {
						EntityExistsInOtherGroupsException eeex = new EntityExistsInOtherGroupsException(
								"CTGKM0851E", new Object[] { certUuid, otherGroupId });
						eeex.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
						throw eeex;
					}

					TklmGroupMember groupMember = new TklmGroupMember();
					groupMember.setGroupId(groupId);
					groupMember.setMemberId(certUuid);
					groupMember
							.setMemberType(KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType());
					memberFactory.create(groupMember);
				}
			}
		} else if (group instanceof KLMDeviceGroup) {
			KLMDeviceGroup deviceGroup = (KLMDeviceGroup) group;
			Collection<String> devices = null;
			devices = deviceGroup.getDeviceIDs();
			subgroups = deviceGroup.getSubGroups();

			if (devices != null) {
				// Device members are inserted with no check for membership in other groups.
				for (iter = devices.iterator(); iter.hasNext();) {
					String deviceUuid = iter.next();
					TklmGroupMember groupMember = new TklmGroupMember();
					groupMember.setGroupId(groupId);
					groupMember.setMemberId(deviceUuid);
					groupMember
							.setMemberType(KLMGroup.MEMBER_TYPE.DEVICE.getMemberType());
					memberFactory.create(groupMember);
				}
			}
		}

		// Step 2: Create table entries for subgroups
		if (subgroups != null) {
			// Subgroup UUIDs become rows with member type GROUP, again with no other-group check.
			for (iter = subgroups.iterator(); iter.hasNext();) {
				String groupUuid = iter.next();

				TklmGroupMember groupMember = new TklmGroupMember();
				groupMember.setGroupId(groupId);
				groupMember.setMemberId(groupUuid);
				groupMember
						.setMemberType(KLMGroup.MEMBER_TYPE.GROUP.getMemberType());
				memberFactory.create(groupMember);
			}
		}
	}

}
