/*
 * Reads key and device groups from the KMT_GROUP table and turns each row into a KLMKeyGroup or
 * KLMDeviceGroup. Each public method builds a query through Search or GroupSQLFactory, runs it,
 * and hands the ResultSet to one of two row mappers, which read every row and then close both the
 * result set and its statement. processResultSet can also load each group's members through
 * GroupMemberSearch and sort them by member type. processKeyGroupResultSet keeps only key groups
 * and never loads members. Callers share one instance from getInstance, which holds no per-call
 * state apart from the debug logger.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.InvalidEntityTypeException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceGroup;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMGroup.GROUP_TYPE;
import com.ibm.tklm.common.vobjects.KLMGroup.MEMBER_TYPE;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless search helper over KMT_GROUP; every query opens its own Search or Statement, and the
 * mappers close them before returning.
 */
class GroupSearch {
	private static final String CLASS_NAME = GroupSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created lazily on the first getInstance call and shared by every later caller.
	 */
	private static GroupSearch theInstance = null;

	private GroupSearch() {
	}

	public static GroupSearch getInstance() {
		if (theInstance == null) {
			theInstance = new GroupSearch();

		}
		return theInstance;
	}

	/**
	 * Finds one group by its UUID column, with all of its members loaded. Returns null for a null
	 * id or when no row matches; if several rows match, only the first one mapped is returned.
	 */
	public KLMGroup lookup(String groupId) throws TklmDataStoreException {
		String methodName = "lookup (GroupId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { groupId });

		if (groupId == null) {
			return null;
		}

		Search search = new Search();

		ResultSet rs = search.lookup("KMT_GROUP", "", "UUID", groupId);
		// Passing true makes the mapper also query the member table for the group, which costs one
		// extra query per row.
		Collection<KLMGroup> retGroups = processResultSet(rs, true);
		KLMGroup group = null;

		if (retGroups.size() > 0) {
			group = retGroups.iterator().next();
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, group);

		return group;
	}

	/**
	 * Same UUID lookup, but mapped through processKeyGroupResultSet, which drops non-key rows. A
	 * UUID that belongs to a device group therefore yields null, and the result carries no member
	 * lists.
	 */
	public KLMKeyGroup lookup(String groupId, boolean subset) throws TklmDataStoreException {
		String methodName = "lookup (groupId, subset)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { groupId });

		if (groupId == null) {
			return null;
		}

		Search search = new Search();

		ResultSet rs = search.lookup("KMT_GROUP", "", "UUID", groupId);
		List<KLMKeyGroup> retGroups = processKeyGroupResultSet(rs);
		KLMKeyGroup group = null;

		if (retGroups.size() > 0) {
			group = retGroups.iterator().next();
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, group);

		return group;
	}

	/**
	 * Returns every group in KMT_GROUP with members loaded, so it runs one member query per group.
	 * An empty table gives an empty collection, not null.
	 */
	public Collection<KLMGroup> searchAll() throws TklmDataStoreException {
		String methodName = "searchAll()";

		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		Search search = new Search();

		ResultSet rs = search.searchAll("KMT_GROUP", "");
		Collection<KLMGroup> groups = processResultSet(rs, true);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, "Number of groups found: " + groups.size());

		return groups;
	}

	/**
	 * Same full-table read as searchAll but with fillMembers false. Each group still gets all of
	 * its column fields, but no member lists and no last active member.
	 */
	public Collection<KLMGroup> searchAllGroupNames() throws TklmDataStoreException {
		String methodName = "searchAllGroupNames()";

		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		Search search = new Search();

		ResultSet rs = search.searchAll("KMT_GROUP", "");
		Collection<KLMGroup> groups = processResultSet(rs, false);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, "Number of groups found: " + groups.size());

		return groups;
	}

	/**
	 * Matches groups against the non-empty fields of the template, all combined with AND, and
	 * limits the result to the device type ids resolved from deviceTypeNames. Unlike searchAll, it
	 * returns null rather than an empty collection when nothing matches.
	 */
	public Collection<KLMGroup> searchByTemplate(KLMGroup groupTemplate,
			boolean populateMembers, String[] deviceTypeNames) throws TklmDataStoreException {
		String methodName = "searchByTemplate(groupTemplate, populateMem bers)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		Search search = new Search();
		// A template whose UUID is set contributes only the UUID condition; see
		// getNamedParametersMap.
		NamedParameters np = getNamedParametersMap(groupTemplate);
		int[] deviceTypeIds = DeviceTypeEntity.getDeviceTypeIds(deviceTypeNames);

		ResultSet rs = search.searchByANDFilter("KMT_GROUP", "", np, deviceTypeIds, "DEVICE_TYPE_ID");
		Collection<KLMGroup> retGroups = processResultSet(rs, populateMembers);

		// Callers must check for null here, because an empty result is reported as null.
		if (retGroups == null || retGroups.size() == 0) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "The search criteria does not match any group.");
			return null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, retGroups);

		return retGroups;
	}

	/**
	 * Paged form of the template search: offset and count are passed straight to
	 * Search.searchByANDFilter. As with the other forms, no match returns null.
	 */
	public Collection<KLMGroup> searchByTemplate(KLMGroup groupTemplate,
			boolean populateMembers, String[] deviceTypeNames, int offset, int count) throws TklmDataStoreException {
		String methodName = "searchByTemplate(groupTemplate, populateMem bers)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		Search search = new Search();
		NamedParameters np = getNamedParametersMap(groupTemplate);
		int[] deviceTypeIds = DeviceTypeEntity.getDeviceTypeIds(deviceTypeNames);

		ResultSet rs = search.searchByANDFilter("KMT_GROUP", "", np, deviceTypeIds, "DEVICE_TYPE_ID", offset, count);
		Collection<KLMGroup> retGroups = processResultSet(rs, populateMembers);

		if (retGroups == null || retGroups.size() == 0) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "The search criteria does not match any group.");
			return null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, retGroups);

		return retGroups;
	}

	/**
	 * Paged, sorted and filtered template search. When needCount is true, Search fills cntHolder
	 * with the total match count. The sortCol and filters values are passed through unchanged to
	 * Search, and no match returns null.
	 */
	public Collection<KLMGroup> searchByTemplate(KLMGroup groupTemplate,
			boolean populateMembers, String[] deviceTypeNames, int offset, int count, String sortCol,
			Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException {
		String methodName = "searchByTemplate(groupTemplate, populateMem bers)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		Search search = new Search();
		NamedParameters np = getNamedParametersMap(groupTemplate);
		int[] deviceTypeIds = DeviceTypeEntity.getDeviceTypeIds(deviceTypeNames);

		ResultSet rs = search.searchByANDFilter("KMT_GROUP", "", np, deviceTypeIds, "DEVICE_TYPE_ID", offset, count, sortCol, filters, needCount, cntHolder);
		Collection<KLMGroup> retGroups = processResultSet(rs, populateMembers);

		if (retGroups == null || retGroups.size() == 0) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "The search criteria does not match any group.");
			return null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, retGroups);

		return retGroups;
	}

	/**
	 * Finds groups by GROUPNAME through Search.searchByName and loads their members. A null name
	 * returns null, but a name with no match returns an empty collection.
	 */
	public Collection<KLMGroup> searchByGroupName(String groupName) throws TklmDataStoreException {
		String methodName = "lookup (GroupId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { groupName });

		if (groupName == null) {
			return null;
		}

		Search search = new Search();

		ResultSet rs = search.searchByName("KMT_GROUP", "", "GROUPNAME", groupName);
		Collection<KLMGroup> retGroups = processResultSet(rs, true);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, retGroups);

		return retGroups;
	}

	/**
	 * Runs the key-group query that GroupSQLFactory builds from the percentage and device type
	 * ids. Rows are mapped without members.
	 */
	public List<KLMKeyGroup> searchKeyGroups(int percentage, int[] deviceTypeIds) throws TklmDataStoreException {
		List<KLMKeyGroup> keyGroups = null;

		final String methodName = "searchKeyGroups(int percentage)";

		String sqlCmd = GroupSQLFactory.getInstance().generateSearchKeyGroups(percentage, deviceTypeIds);

		debug.trace("klmstoreapi", CLASS_NAME, methodName, "sqlCmd=" + sqlCmd);

		Statement st = null;
		ResultSet rs = null;
		// If executeQuery throws and the handler returns, the statement is closed here and rs
		// stays null. The method then returns null instead of an empty list.
		try {
			st = Utils.createStatement();
			rs = st.executeQuery(sqlCmd);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);

			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
							sql1Exception);
				}
			}
		}
		
		if (rs != null) {
			// On success, the mapper takes ownership of rs and closes both it and its statement.
			keyGroups = processKeyGroupResultSet(rs);
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, (keyGroups != null) ? "keyGroups size="
				+ keyGroups.size() : "keyGroups size=0");

		return keyGroups;
	}

	/**
	 * Paged and filtered form of the key-group search. It rewrites the generated SQL to join
	 * KMT_DEVICE_TYPE, appends filter clauses, optionally counts the matches, then sorts and
	 * pages. The filters map must not be null, because get is called on it for every filter key.
	 */
	public List<KLMKeyGroup> searchKeyGroups(int percentage, int[] deviceTypeIds, int offset, int numRecords,
		                                        String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException {
		// numRecords is used as the last row number, not as a row count. For example, offset 20
		// and numRecords 30 fetch the first 30 rows and keep ROW_NUM 21 to 30, which is 10 rows.
		int startRowNum = offset;
		int endRowNum = numRecords;
		 
		String pagingSQL = null;
		List<KLMKeyGroup> keyGroups = null;

		final String methodName = "searchKeyGroups(int percentage)";

		String sqlCmd = GroupSQLFactory.getInstance().generateSearchKeyGroups(percentage, deviceTypeIds);
		
		//Modify the sqlCmd to get the DeviceType field included
		sqlCmd = sqlCmd.replace("T1.DEVICE_TYPE_ID", "T1.DEVICE_TYPE_ID, T4.NAME deviceType");
		// Each replace changes every occurrence of its exact text. If GroupSQLFactory emits
		// different text, the join and the deviceType column are quietly missing, and the T4
		// filter below would refer to an unknown table.
		sqlCmd = sqlCmd.replace("KMT_GROUP T1", "KMT_GROUP T1, KMT_DEVICE_TYPE T4");
		// The added join condition pairs each group with its device type row, so each group
		// appears once per matching device type.
		sqlCmd = sqlCmd.replace("WHERE GROUPTYPE = 1", "WHERE T1.DEVICE_TYPE_ID=T4.UUID AND GROUPTYPE = 1");
		
		debug.trace("klmstoreapi", CLASS_NAME, methodName, "sqlCmd=" + sqlCmd);

		//
		// GroupName related filter code
		//
		String valKeyGroup = filters.get("GROUPNAME");
		// The value is used as a LIKE pattern, so a caller supplies the wildcards. Single quotes
		// are doubled so the value stays inside the SQL string literal.
		if (sqlCmd != null && !sqlCmd.trim().isEmpty() && 
				valKeyGroup != null && !valKeyGroup.trim().isEmpty()) {
			sqlCmd = sqlCmd + " AND ( T1." + "GROUPNAME" +" like '" + valKeyGroup.replace("'", "''") + "' )"; 
		}
		
		//
		// KeyCount and KeyUnused related filter code
		//
		String valKeyCount = filters.get("KEYCOUNT");
		// KEYCOUNT is only filtered when the value holds a '%' wildcard. A plain number such as
		// "5" is ignored, and no exact-match clause is added.
		if (sqlCmd != null && !sqlCmd.trim().isEmpty() && 
				valKeyCount != null && !valKeyCount.trim().isEmpty() && 
				valKeyCount.contains("%")) {
			sqlCmd = sqlCmd + " AND ( " + "KEYCOUNT LIKE '" + valKeyCount.replace("'", "''") + "' )";
		}

		String valKeyUnused = filters.get("KEYUNUSED");
		// KEYUNUSED follows the same rule: a value without '%' adds no condition.
		if (sqlCmd != null && !sqlCmd.trim().isEmpty() && 
				valKeyUnused != null && !valKeyUnused.trim().isEmpty() && 
				valKeyUnused.contains("%")) {
			sqlCmd = sqlCmd + " AND ( " + "KEYUNUSED LIKE '" + valKeyUnused.replace("'", "''") + "' )";
		}		
		
		//
		//Device_Type related filter code
		//
		String valDeviceType = filters.get("deviceType");
		// Filters on the device type name from the joined T4 table, again as a LIKE pattern with
		// quotes doubled.
		if (sqlCmd != null && !sqlCmd.trim().isEmpty() && 
				valDeviceType != null && !valDeviceType.trim().isEmpty()) {
			sqlCmd = sqlCmd + " AND ( T4.NAME like '" + valDeviceType.replace("'", "''") + "' )";
		}
		
		// The count runs on the filtered query before sorting and paging, so cntHolder gets the
		// total number of matches rather than the size of the page.
		if (needCount) {
			Search.getRecordCount(sqlCmd, cntHolder, null);
		}

		if (sortCol != null) {
			// sortCol is inserted verbatim after ORDER BY. Wrapping the query lets the sort refer
			// to column aliases such as deviceType.
			sqlCmd = "select * from (" + sqlCmd + ") ORDER BY " + sortCol;
		}

		Statement st = null;
		ResultSet rs = null;
		try {
			st = Utils.createStatement();
			// ROWNUMBER() OVER() numbers the rows of the inner query, which is first cut to
			// endRowNum rows. The outer WHERE then drops the first startRowNum of them.
			pagingSQL = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM(" + sqlCmd + "  FETCH FIRST " 
					+ String.valueOf(endRowNum) + " ROWS ONLY) AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > " + String.valueOf(startRowNum);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + pagingSQL);
			rs = st.executeQuery(pagingSQL);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);

			// On failure the statement is closed here, because no result set exists to carry it to
			// the mapper; rs stays null.
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
							sql1Exception);
				}
			}
		}
		
		if (rs != null) {
			keyGroups = processKeyGroupResultSet(rs);
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, (keyGroups != null) ? "keyGroups size="
				+ keyGroups.size() : "keyGroups size=0");

		return keyGroups;
	}	
	
	/**
	 * Maps each KMT_GROUP row to a key or device group by its GROUPTYPE. When fillMembers is true,
	 * it queries each group's members and splits their ids by member type. It owns rs: the finally
	 * block closes rs and its statement even when mapping throws.
	 */
	private Collection<KLMGroup> processResultSet(ResultSet rs, boolean fillMembers)
	throws TklmDataStoreException {
		@SuppressWarnings("unused")
		String methodName = "processResultSet(rs)";
		debug.entry("klmstoreapi", CLASS_NAME, "processResultSet(rs)");

		// Groups keep the row order of the result set.
		List<KLMGroup> klmGroups = new ArrayList<KLMGroup>();

		GroupMemberSearch memberSearch = GroupMemberSearch.getInstance();

		try {
			// Each iteration maps one row; a row of any other group type ends the loop with an
			// exception.
			while (rs.next()) {
				KLMGroup klmGroup = null;

				String groupId = rs.getString("UUID");

				int groupType = rs.getInt("GROUPTYPE");

				if (groupType == GROUP_TYPE.KEY.getGroupType()) {
					klmGroup = new KLMKeyGroup();

					// The last active member is only read on the members path, so
					// searchAllGroupNames leaves it unset.
					if (fillMembers == true) {
						((KLMKeyGroup) klmGroup).setLastActiveMember(rs
								.getString("LASTACTIVEMEMBER"));

						// Runs a separate query per key group, keyed by this row's UUID.
						Collection<TklmGroupMember> members = memberSearch
						.searchByGroupId(groupId);

						Iterator<TklmGroupMember> iter = members.iterator();
						// Each list stays null until a member of that type is seen, so a group
						// with no keys gets null from setKeyIDs, not an empty list.
						List<String> subGroups = null;
						List<String> keyIDs = null;
						List<String> certIDs = null;
						List<String> unknowns = null;

						while (iter.hasNext()) {
							TklmGroupMember member = iter.next();
							String memberId = member.getMemberId();
							int memberType = member.getMemberType();

							// Member types are compared with MEMBER_TYPE codes. A key group sorts
							// GROUP, KEY and CERTIFICATE ids, and any other type goes to unknowns.
							if (memberType == MEMBER_TYPE.GROUP
									.getMemberType()) {
								if (subGroups == null) {
									subGroups = new ArrayList<String>();
								}
								subGroups.add(memberId);
							} else if (memberType == MEMBER_TYPE.KEY
									.getMemberType()) {
								if (keyIDs == null) {
									keyIDs = new ArrayList<String>();
								}
								keyIDs.add(memberId);
							} else if (memberType == MEMBER_TYPE.CERTIFICATE
									.getMemberType()) {
								if (certIDs == null) {
									certIDs = new ArrayList<String>();
								}
								certIDs.add(memberId);
							} else {
								if (unknowns == null) {
									unknowns = new ArrayList<String>();
								}
								unknowns.add(memberId);
							}
						}
						((KLMKeyGroup) klmGroup).setCertIDs(certIDs);
						((KLMKeyGroup) klmGroup).setKeyIDs(keyIDs);
						((KLMKeyGroup) klmGroup).setSubGroups(subGroups);
						// Unknown member ids are gathered but are not stored on the group.
						if (unknowns != null && unknowns.size() > 0) {
							// TODO - handle unknowns
						}
					}
				} else if (groupType == GROUP_TYPE.DEVICE.getGroupType()) {
					// Device groups accept only GROUP and DEVICE members. A KEY or CERTIFICATE
					// member of a device group lands in unknowns.
					klmGroup = new KLMDeviceGroup();
					if (fillMembers == true) {
						Collection<TklmGroupMember> members = memberSearch
						.searchByGroupId(groupId);
						Iterator<TklmGroupMember> iter = members.iterator();
						Collection<String> subGroups = null;
						Collection<String> deviceIDs = null;
						Collection<String> unknowns = null;
						while (iter.hasNext()) {
							TklmGroupMember member = iter.next();
							String memberId = member.getMemberId();
							int memberType = member.getMemberType();

							if (memberType == MEMBER_TYPE.GROUP
									.getMemberType()) {
								if (subGroups == null) {
									subGroups = new ArrayList<String>();
								}
								subGroups.add(memberId);
							} else if (memberType == MEMBER_TYPE.DEVICE
									.getMemberType()) {
								if (deviceIDs == null) {
									deviceIDs = new ArrayList<String>();
								}
								deviceIDs.add(memberId);
							} else {
								if (unknowns == null) {
									unknowns = new ArrayList<String>();
								}
								unknowns.add(memberId);
							}
						}
						((KLMDeviceGroup) klmGroup).setDeviceIDs(deviceIDs);
						((KLMDeviceGroup) klmGroup).setSubGroups(subGroups);
						if (unknowns != null && unknowns.size() > 0) {
							// TODO - handle unknowns
						}
					}
				} else {
					// The exception records the type code it found and the two accepted codes (KEY
					// and DEVICE). Because it is not an SQLException, it skips the catch below and
					// leaves the method, but the finally block still closes the statement.
					InvalidEntityTypeException iete = new InvalidEntityTypeException();

					iete.setFoundType(groupType);
					iete.setExpectedTypes(new int[] {
							GROUP_TYPE.KEY.getGroupType(),
							GROUP_TYPE.DEVICE.getGroupType(), });

					throw iete;
				}

				// These fields are filled for every mapped group, whether or not members were
				// loaded.
				klmGroup.setUuid(rs.getString("UUID"));
				klmGroup.setType(rs.getInt("GROUPTYPE"));
				klmGroup.setActivationDate(rs
						.getDate("ACTIVATIONDATE"));
				klmGroup.setActiveStateDuration(rs
						.getInt("ACTIVESTATEDURATION"));
				klmGroup.setGroupName(rs.getString("GROUPNAME"));
				klmGroup.setInitializationDate(rs
						.getDate("INITIALIZATIONDATE"));
				int deviceTypeId = rs.getInt("DEVICE_TYPE_ID");
				klmGroup.setDeviceType(deviceTypeId);
				// KEYCOUNT and KEYUNUSED are read only for key groups; device group rows leave
				// them unread.
				if (groupType == GROUP_TYPE.KEY.getGroupType()) {
					((KLMKeyGroup) klmGroup).setKeyCount(rs
							.getInt("KEYCOUNT"));
					((KLMKeyGroup) klmGroup).setUnusedKeyCount(rs
							.getInt("KEYUNUSED"));
				}

				klmGroup.setVersion(rs.getInt("VERSION"));

				klmGroups.add(klmGroup);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)",
					sqlException);
		} finally {
			// The statement is closed before the result set it produced. Because of this, any
			// caller that passes a ResultSet here must not reuse that statement.
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)",
						sqlException);
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, "processResultSet(rs)",
				"Number of groups found: " + klmGroups.size());

		return klmGroups;
	}

	/**
	 * Maps only rows whose GROUPTYPE is KEY and silently skips all others, so a mixed result
	 * yields just the key groups. It loads no members, and closes rs and its statement in finally.
	 */
	private List<KLMKeyGroup> processKeyGroupResultSet(ResultSet rs)
	throws TklmDataStoreException {
		@SuppressWarnings("unused")
		String methodName = "processKeyGroupResultSet(rs)";
		debug.entry("klmstoreapi", CLASS_NAME, "processKeyGroupResultSet(rs)");

		List<KLMKeyGroup> klmGroups = new ArrayList<KLMKeyGroup>();

		try {
			// A result with no key rows produces an empty list rather than null.
			while (rs.next()) {
				KLMGroup klmGroup = null;
				int groupType = rs.getInt("GROUPTYPE");

				if (groupType == GROUP_TYPE.KEY.getGroupType()) {
					klmGroup = new KLMKeyGroup();

					((KLMKeyGroup) klmGroup).setLastActiveMember(rs
							.getString("LASTACTIVEMEMBER"));

					klmGroup.setUuid(rs.getString("UUID"));
					klmGroup.setType(rs.getInt("GROUPTYPE"));
					klmGroup.setActivationDate(rs
							.getDate("ACTIVATIONDATE"));
					klmGroup.setActiveStateDuration(rs
							.getInt("ACTIVESTATEDURATION"));
					klmGroup.setGroupName(rs.getString("GROUPNAME"));
					klmGroup.setInitializationDate(rs
							.getDate("INITIALIZATIONDATE"));
					((KLMKeyGroup) klmGroup).setKeyCount(rs
							.getInt("KEYCOUNT"));
					((KLMKeyGroup) klmGroup).setUnusedKeyCount(rs
							.getInt("KEYUNUSED"));
					klmGroup.setVersion(rs.getInt("VERSION"));

					// DEVICE_TYPE_ID is read after VERSION. This only matters if the statement
					// needs columns in order; lookup by column name does not.
					int deviceTypeId = rs.getInt("DEVICE_TYPE_ID");
					klmGroup.setDeviceType(deviceTypeId);

					klmGroups.add((KLMKeyGroup) klmGroup);
				}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "processKeyGroupResultSet(rs)",
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, "processKeyGroupResultSet(rs)",
						sqlException);
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, "processKeyGroupResultSet(rs)",
				"Number of groups found: " + klmGroups.size());

		return klmGroups;
	}

	/**
	 * Builds AND-search parameters from a template, treating null strings and -1 numbers as unset.
	 * A set UUID wins over everything else: the method returns after adding only that parameter.
	 */
	private NamedParameters getNamedParametersMap(KLMGroup groupSearchTemplate) {
		String methodName = "getNamedParametersMap(groupSearchTemplate)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { groupSearchTemplate });

		String groupName = null;
		// Type is read once up front and reused by both the key-group check and the GROUPTYPE
		// parameter.
		int groupType = groupSearchTemplate.getType();

		NamedParameters np = new NamedParameters();

		if (groupSearchTemplate.getUuid() != null) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName,
					"UUID=" + groupSearchTemplate.getUuid());
			np.addParam("UUID", groupSearchTemplate.getUuid());

			debug.exit("klmstoreapi", CLASS_NAME, methodName,
					"UUID specified-Other parameters will not be used.");
			return np;
		}

		// The last active member counts only when the template is both marked KEY and really a
		// KLMKeyGroup. Its value is added under the GROUPNAME parameter name.
		if (groupType == GROUP_TYPE.KEY.getGroupType()
				&& groupSearchTemplate instanceof KLMKeyGroup) {
			KLMKeyGroup keyGroup = (KLMKeyGroup) groupSearchTemplate;

			if (keyGroup.getLastActiveMember() != null) {
				String lastActiveMember = keyGroup.getLastActiveMember();
				debug.trace("klmstoreapi", CLASS_NAME, methodName,
						"last active member=" + lastActiveMember);
				np.addParam("GROUPNAME", lastActiveMember);
			}
		}

		// When a template has both a last active member and a group name, GROUPNAME is added
		// twice, with the group name added last.
		if (groupSearchTemplate.getGroupName() != null) {
			groupName = groupSearchTemplate.getGroupName();
			debug.trace("klmstoreapi", CLASS_NAME, methodName,
					"Group name=" + groupName);
			np.addParam("GROUPNAME", groupName);
		}

		// -1 means no type, so GROUPTYPE 0 still becomes a search condition.
		if (groupSearchTemplate.getType() > -1) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName,
					"Group uuid=" + groupType);
			np.addParam("GROUPTYPE", groupType);
		}

		// Same -1 sentinel: version 0 is searched for, and -1 is left out.
		if (groupSearchTemplate.getVersion() > -1) {
			int version = groupSearchTemplate.getVersion();
			debug.trace("klmstoreapi", CLASS_NAME, methodName,
					"version=" + version);
			np.addParam("VERSION", groupSearchTemplate.getVersion());
		}
		
		int deviceTypeId = groupSearchTemplate.getDeviceType();
		// Same -1 sentinel for the device type id.
		if (deviceTypeId > -1) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName,
					"deviceTypeId=" + deviceTypeId);
			np.addParam("DEVICE_TYPE_ID", deviceTypeId);
		}
		

		debug.exit("klmstoreapi", CLASS_NAME, methodName);

		return np;
	}

    /**
     * Reads one group row through Search.lookupForUpdate and maps only its type, UUID, version
     * and, for key groups, key count. It returns null for a null uuid or when no row exists. It
     * closes the result set and its statement before returning.
     */
    public KLMGroup lookupForUpdate(String uuid) throws TklmDataStoreException {
        final String methodName = "lookupGroupForUpdate (String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });
       
        if (uuid == null) {
            return null;
        }
      
        Search search = new Search();
        Set<String> selectColumns = new HashSet<String>(1);
        selectColumns.add("GROUPTYPE");
        selectColumns.add("KEYCOUNT");
        ResultSet rs = search.lookupForUpdate("KMT_GROUP", "",
                              uuid, selectColumns);

        KLMGroup group = null;
        try {
        	// The cursor is moved to the first row here, so processForUpdateRow reads that row
        	// without calling next itself.
        	if(!rs.next()) {
        		debug.exit("klmstoreapi", CLASS_NAME,
                        methodName, "Group with uuid "+uuid+"does not exist.");
        		return null;
        	}
            // Only the first row is mapped; a second row with the same UUID would be ignored.
            group = processForUpdateRow(rs);
            
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
                                             sqlException);
        } finally {
            try {
                // This close also runs on the early null return for a missing row, because finally
                // always executes.
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
                                                 sqlException);
            }
        }

        debug.exit("klmstoreapi", CLASS_NAME,
                              methodName, group.toString()
                             );

        return group;
    }

    /**
     * Builds a thin group from the current row: key groups get UUID, version and key count, and
     * device groups get UUID and version. The rest of the fields keep their defaults. The caller
     * must have already positioned rs on a row.
     */
    private KLMGroup processForUpdateRow(ResultSet rs) throws SQLException {
        final String methodName = "processForUpdateRow(ResultSet)";      
        KLMGroup group = null;
        // Key groups use their own variable so setKeyCount can be called without a cast.
        KLMKeyGroup kgroup = null;           
        int groupType = rs.getInt("GROUPTYPE");

        if (groupType == GROUP_TYPE.KEY.getGroupType()) {
            kgroup = new KLMKeyGroup();
        } else if (groupType == GROUP_TYPE.DEVICE.getGroupType()) {
            group = new KLMDeviceGroup();
        }

        // The type check is repeated here so that each branch returns the object built for it.
        if (groupType == GROUP_TYPE.KEY.getGroupType()) {
            kgroup.setUuid(rs.getString("UUID"));          
            kgroup.setVersion(rs.getInt("VERSION"));
            kgroup.setKeyCount(rs.getInt("KEYCOUNT"));
            debug.exit("klmstoreapi", CLASS_NAME, methodName,
                "UUID="+kgroup.getUuid()+",Version="+kgroup.getVersion());
            return kgroup;
        } else {
            group.setUuid(rs.getString("UUID"));
            group.setVersion(rs.getInt("VERSION"));
            debug.exit("klmstoreapi", CLASS_NAME, methodName,
                "UUID="+group.getUuid()+",Version="+group.getVersion());
            return group;
        }

    }
}
