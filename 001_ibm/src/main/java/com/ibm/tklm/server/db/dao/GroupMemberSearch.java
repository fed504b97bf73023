/*
 * Reads rows of the KMT_GROUP_MEMBERS table and turns them into TklmGroupMember objects, member-id
 * lists or counts. The search and lookup methods build an AND filter of column/value pairs and
 * hand it to Search. They then pass the returned ResultSet to processResultSet, which copies each
 * row and closes the result set and its statement. The findAll helpers reduce those member lists
 * to member ids. The two count methods instead run SQL text from GroupMemberSQLFactory through
 * their own Statement, and callers reach the class through getInstance, which creates one instance
 * on first use.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMGroup;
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
import java.util.Iterator;
import java.util.List;

public class GroupMemberSearch {
	
	private static final String CLASS_NAME=GroupMemberSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
	 * obtain an object.
	 */
	private static GroupMemberSearch theInstance = null;
	
	private GroupMemberSearch(){
	
	}
	public static GroupMemberSearch getInstance(){
		if(theInstance == null){
			theInstance = new GroupMemberSearch();
		}
		return theInstance;
	}
	
	/**
	 * Returns every member row for the group ordered by MEMSEQNO, passing 200000 where the other
	 * overloads pass their count argument. An unmatched group gives a new empty list rather than
	 * null, so findAllMembers can iterate the result directly.
	 */
	public Collection<TklmGroupMember> searchByGroupId(String groupId) throws TklmDataStoreException{
		String methodName = "searchByGroupId(groupId)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName);		
		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("GROUPID", groupId);
		String[] orderBy = {"MEMSEQNO"};
		ResultSet rs = search.searchByANDFilter("KMT_GROUP_MEMBERS", "", np, orderBy,200000);
		Collection<TklmGroupMember> retMembers = processResultSet(rs);
		if (null == retMembers || retMembers.size() == 0) {
			debug.exit("klmstoreapi",CLASS_NAME,methodName,"The search criteria does not match any group.");
			return new ArrayList<TklmGroupMember>(0);
		}else{
			debug.exit("klmstoreapi",CLASS_NAME,methodName,retMembers);
			return retMembers;
		}
	}
	
	/**
	 * Uses the same filter as the one-argument form but the caller's count, and passes a null
	 * order list, so rows come back in whatever order the database returns them.
	 */
	public Collection<TklmGroupMember> searchByGroupId(String groupId,int count) throws TklmDataStoreException{
		String methodName = "searchByGroupId(groupId, count)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,new Object[]{groupId,count});		
		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("GROUPID", groupId);
		ResultSet rs = search.searchByANDFilter("KMT_GROUP_MEMBERS", "", np,null,count);
		Collection<TklmGroupMember> retMembers = processResultSet(rs);
		if (null == retMembers || retMembers.size() == 0) {
			debug.exit("klmstoreapi",CLASS_NAME,methodName,"The search criteria does not match any group.");
			return new ArrayList<TklmGroupMember>(0);
		}else{
			debug.exit("klmstoreapi",CLASS_NAME,methodName,retMembers);
			return retMembers;
		}
	}

	/**
	 * Adds MEMBERTYPE to the filter so only members of one type match; for example,
	 * findAllMemberKeys passes the KEY type. Results are ordered by MEMSEQNO and limited by count.
	 */
	public List<TklmGroupMember> searchByGroupId(String groupId, int memberType,int count) throws TklmDataStoreException{
		String methodName = "searchByGroupId(groupId)";
		String[] orderBy = {"MEMSEQNO"};
		debug.entry("klmstoreapi",CLASS_NAME,methodName);		
		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("GROUPID", groupId);
		np.addParam("MEMBERTYPE", memberType);
		ResultSet rs = search.searchByANDFilter("KMT_GROUP_MEMBERS", "", np, orderBy,count);
		List<TklmGroupMember> retMembers = processResultSet(rs);
		if (null == retMembers || retMembers.size() == 0) {
			debug.exit("klmstoreapi",CLASS_NAME,methodName,"The search criteria does not match any group.");
			return new ArrayList<TklmGroupMember>(0);
		}else{
			debug.exit("klmstoreapi",CLASS_NAME,methodName,retMembers);
			return retMembers;
		}
	}
	/**
	 * Paged variant: offset and count select a window of the MEMSEQNO-ordered rows, while
	 * needCount and cntHolder are passed unchanged to Search.
	 */
	public List<TklmGroupMember> searchByGroupId(String groupId, int memberType, int offset, int count, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException {
		String methodName = "searchByGroupId(groupId)";
		String[] orderBy = {"MEMSEQNO"};
		debug.entry("klmstoreapi",CLASS_NAME,methodName);		
		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("GROUPID", groupId);
		np.addParam("MEMBERTYPE", memberType);
		ResultSet rs = search.searchByANDFilter("KMT_GROUP_MEMBERS", "", np, orderBy,offset, count, needCount, cntHolder);
		List<TklmGroupMember> retMembers = processResultSet(rs);
		if (null == retMembers || retMembers.size() == 0) {
			debug.exit("klmstoreapi",CLASS_NAME,methodName,"The search criteria does not match any group.");
			return new ArrayList<TklmGroupMember>(0);
		}else{
			debug.exit("klmstoreapi",CLASS_NAME,methodName,retMembers);
			return retMembers;
		}
	}

	/**
	 * Finds every row holding this member id, so one member in several groups yields several
	 * entries; no order is requested.
	 */
	public Collection<TklmGroupMember> searchByMemberId(String memberId) throws TklmDataStoreException{
		String methodName = "searchByMemberId(memberId)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName);
		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("MEMBERID", memberId);
		ResultSet rs = search.searchByANDFilter("KMT_GROUP_MEMBERS", "", np);
		Collection<TklmGroupMember> retMembers = processResultSet(rs);
		if (null == retMembers || retMembers.size() == 0) {
			debug.exit("klmstoreapi",CLASS_NAME,methodName,"The search criteria does not match any member of the group.");
			return new ArrayList<TklmGroupMember>(0);
		}else{
			debug.exit("klmstoreapi",CLASS_NAME,methodName,retMembers);
			return retMembers;
		}
	}
	
	/**
	 * Returns the row for one member in one group, or null when memberId is null or nothing
	 * matches. No order is requested, so if several rows match, the database decides which one
	 * comes first.
	 */
	public TklmGroupMember lookup(String memberId, String groupId) throws TklmDataStoreException{
		String methodName = "lookup (memberId, groupId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{memberId, groupId});
		if(memberId == null)
			return null;

		Search search = new Search();
		NamedParameters params = new NamedParameters();
		params.addParam("MEMBERID", memberId);
		params.addParam("GROUPID", groupId);
		ResultSet rs = search.searchByANDFilter("KMT_GROUP_MEMBERS", "", params);
		Collection<TklmGroupMember> retMembers = processResultSet(rs);
		TklmGroupMember member = null;
		if(retMembers.size() > 0)
			member = retMembers.iterator().next();
		debug.exit("klmstoreapi", CLASS_NAME, methodName, member);
		return member;
	}
	
	/**
	 * Collects just the member ids from searchByGroupId(groupId), keeping its MEMSEQNO order; an
	 * unknown group gives an empty collection.
	 */
	public Collection<String> findAllMembers(String groupId) throws TklmDataStoreException{
		Collection<TklmGroupMember> members = searchByGroupId(groupId);
		Collection<String> memberIds = new ArrayList<String>(members.size());
		Iterator<TklmGroupMember> iter = members.iterator();
		while(iter.hasNext()){
			TklmGroupMember member = iter.next();
			memberIds.add(member.getMemberId());
		}
		return memberIds;
	}

	/**
	 * Returns the member ids of KEY-type members only, at most count of them, in MEMSEQNO order.
	 */
	public List<String> findAllMemberKeys (String groupId, int count) throws TklmDataStoreException{
		List<TklmGroupMember> members = searchByGroupId(groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType(), count);
		List<String> memberIds = new ArrayList<String>(members.size());
		Iterator<TklmGroupMember> iter = members.iterator();
		while(iter.hasNext()){
			TklmGroupMember member = iter.next();
			memberIds.add(member.getMemberId());
		}
		return memberIds;
	}
	
	/**
	 * Same reduction to ids as above, for one page of KEY-type members chosen by offset and count;
	 * needCount and cntHolder are passed through unchanged.
	 */
	public List<String> findAllMemberKeys (String groupId, int offset, int count, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException{
		List<TklmGroupMember> members = searchByGroupId(groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType(), offset, count, needCount, cntHolder);
		List<String> memberIds = new ArrayList<String>(members.size());
		Iterator<TklmGroupMember> iter = members.iterator();
		while(iter.hasNext()){
			TklmGroupMember member = iter.next();
			memberIds.add(member.getMemberId());
		}
		return memberIds;
	}
	
	/**
	 * Counts a group's members with SQL from GroupMemberSQLFactory rather than through Search,
	 * reading the first column of the first row. If running the query fails, the failure goes to
	 * the shared handler. If that handler returns, rs is still null and the method returns 0.
	 */
	public int getMemberCountInGroup(String groupId) throws TklmDataStoreException{
		int count = 0;
		String methodName = "getMemberCountInGroup(String groupId)";
		// The value passes through sqlLiteral first, so the factory receives an already quoted
		// literal.
		String sqlCmd = GroupMemberSQLFactory.getInstance().generateGroupMemberCountSQL(sqlLiteral(groupId));
            debug.trace("klmstoreapi",CLASS_NAME,methodName,"sqlCmd="+sqlCmd);

		Statement st = null;
		ResultSet rs = null;
		try{
	    	st = Utils.createStatement();
			rs = st.executeQuery(sqlCmd);
		}catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			// Only the statement exists at this point; it must be closed here because the finally
			// block below reaches the statement only through a result set.
			if (st != null)
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sql1Exception);
				}
		}
		try {
     		if(rs == null){
     			debug.exit("klmstoreapi",CLASS_NAME,methodName,new Object [] {0});
			    return 0;
   			}
			// An empty result leaves count at 0.
			if(rs.next()){
			    count = rs.getInt(1);
	        }			
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally{
		     try{
			     if(rs !=null){
			         // The statement is fetched before rs.close() because JDBC methods on a closed
			         // ResultSet throw SQLException; closing it releases the Statement created
			         // above.
			         rs.getStatement().close();
			         rs.close();
			         rs = null;
			     }
		     }catch(SQLException sqlException){
				 Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		     }
		}
            debug.exit("klmstoreapi",CLASS_NAME,methodName,"count="+count);
		return count;
	}
	
	/**
	 * Copies GROUPID, MEMBERTYPE and MEMBERID from each row into a new TklmGroupMember, keeps row
	 * order, and always returns a list, never null. The finally block closes both the statement
	 * and the result set, so callers must not use rs afterwards. If reading fails and the handler
	 * returns instead of throwing, the members read so far are returned.
	 */
	private List<TklmGroupMember> processResultSet(ResultSet rs) throws TklmDataStoreException{
		String methodName = "processResultSet(rs)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName);
		List<TklmGroupMember> klmMembers = new ArrayList<TklmGroupMember>();
		try {
			while(rs.next()){
				TklmGroupMember klmMember = new TklmGroupMember();
				String groupId = rs.getString("GROUPID");
				int memberType = rs.getInt("MEMBERTYPE");
				
				String memberId = rs.getString("MEMBERID");	
				klmMember.setGroupId(groupId);				
				klmMember.setMemberId(memberId);
				klmMember.setMemberType(memberType);
				klmMembers.add(klmMember);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", sqlException);
		}finally{
		     try{
			     if(rs !=null){
			         // Releases the Statement behind the result set, which none of the search
			         // callers close themselves.
			         rs.getStatement().close();
			         rs.close();
			         rs = null;
			     }
		     }catch(SQLException sqlException){
				 Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", sqlException);
		     }
		}
		debug.exit("klmstoreapi",CLASS_NAME,"processResultSet(rs)","Number of group members found: "+klmMembers.size());
		return klmMembers;
	}

	/**
	 * Returns the count produced by the used-key SQL template for this group and lastActive. Both
	 * arguments are quoted through sqlLiteral, and the method follows the same run,
	 * read-first-column and close steps as getMemberCountInGroup.
	 */
	public int getUsedKeyCountInGroup(String groupId, String lastActive) throws TklmDataStoreException{
		int count = 0;
		String methodName = "getUsedKeyCountInGroup(String groupId, String lastActive)";
		String sqlCmd = GroupMemberSQLFactory.getInstance().generateUsedKeyCountInGroupSQL(sqlLiteral(groupId), sqlLiteral(lastActive));
        debug.trace("klmstoreapi",CLASS_NAME, methodName, "sqlCmd="+sqlCmd);
		Statement st = null;
		ResultSet rs = null;
		try{
	    	st = Utils.createStatement();
			rs = st.executeQuery(sqlCmd);
		}catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			if (st != null)
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sql1Exception);
				}
		}
		try {
     		// Reached with rs null only when executeQuery failed and the handler did not throw.
     		if(rs == null){
     			debug.exit("klmstoreapi",CLASS_NAME,methodName,new Object [] {0});
			    return 0;
   			}
			if(rs.next()){
			    count = rs.getInt(1);
	        }			
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally{
		     try{
			     if(rs !=null){
			         rs.getStatement().close();
			         rs.close();
			         rs = null;
			     }
		     }catch(SQLException sqlException){
				 Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		     }
		}
        debug.exit("klmstoreapi",CLASS_NAME,methodName,"used key count="+count);
		return count;
	}

	// Quotes a value as an SQL string literal, doubling any embedded single quotes
	private static String sqlLiteral(String value){
		// For example, a'b becomes 'a''b'.
		return "'" + (value == null ? null : value.replace("'", "''")) + "'";
	}
	
}
