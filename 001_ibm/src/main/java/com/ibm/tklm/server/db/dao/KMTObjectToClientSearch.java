/*
 * Reads the links between KMT objects and clients from the KMT_OBJECT, KMT_CLIENT and
 * KMT_OBJECT_CLIENT_RN tables over JDBC and turns the rows into value objects. Each public method
 * puts its parameters into a NamedParameters map and runs SQL through a new Search. It passes the
 * ResultSet to a private row mapper, then closes the statement and the result set in a finally
 * block. The object lookups filter out objects whose ADD_COL_1 column is set. The class holds no
 * per-call state, apart from its query strings and a lazily created single instance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.common.vobjects.KMTObjectToClient;
import com.ibm.tklm.common.vobjects.KMTObjectTypeEnum;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class KMTObjectToClientSearch {
	private static final String CLASS_NAME = KMTObjectToClientSearch.class
			.getName();
	
	/**
	 * Objects linked to one client, oldest LAST_UPDATE_TIMESTAMP first; the only placeholder is
	 * bound from the CLIENT_UUID parameter.
	 */
	private String allObjectToAClientJoinQuery =  "select * from KMT_OBJECT as obj inner join KMT_OBJECT_CLIENT_RN as rn ON rn.OBJECT_UUID = obj.UUID " +
			"where OBJ.ADD_COL_1 IS NULL AND rn.CLIENT_UUID = ? ORDER BY obj.LAST_UPDATE_TIMESTAMP";
	
	/**
	 * Counts one client's linked objects of a single TYPE; the two placeholders take the client
	 * UUID and then the numeric type code.
	 */
	private String getObjectCountToAClientJoinQuery =  "select count(*) from KMT_OBJECT as obj inner join KMT_OBJECT_CLIENT_RN as rn ON rn.OBJECT_UUID = obj.UUID " +
			"where OBJ.ADD_COL_1 IS NULL AND rn.CLIENT_UUID = ? AND obj.TYPE = ?";
	
	/**
	 * Base query that getAllKMTObjectsContainingSpecificPatternsToAClient extends with optional
	 * LIKE conditions; it has no ORDER BY, so row order is whatever the database returns.
	 */
	private String getObjectToAClientContainingSpecificPatternJoinQuery =  "select * from KMT_OBJECT as obj inner join KMT_OBJECT_CLIENT_RN as rn ON rn.OBJECT_UUID = obj.UUID " +
			"where OBJ.ADD_COL_1 IS NULL AND rn.CLIENT_UUID = ?";
	
	/**
	 * Selects only the client NAME column, so getKLMClient can fill in nothing but the name.
	 */
	private String getClientToAnObjectJoinQuery = "select clnt.NAME from KMT_CLIENT as clnt inner join KMT_OBJECT_CLIENT_RN as rn ON clnt.UUID = rn.CLIENT_UUID " +
			"where rn.OBJECT_UUID = ?";
	
	private KMSDebug debug = KMSDebug.getDebug();
	private static KMTObjectToClientSearch theInstance = null;
	
	private KMTObjectToClientSearch() {
		
	}
	
	/**
	 * Creates the instance on first call and returns that same object on every later call.
	 */
	public static KMTObjectToClientSearch getInstance() {
		if (theInstance == null)
			theInstance = new KMTObjectToClientSearch();
		return theInstance;
	}
	
	public KMTObjectToClient getAllKMTObjectsToAClient(String client_uuid) throws TklmDataStoreException {
		
		String methodName = "getAllObjectsToAClient (uuid)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { client_uuid });
		KMTObjectToClient objToClient = null;
		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("CLIENT_UUID", client_uuid);
		ResultSet rs = null;
		
		// The query runs before the try block, so the finally block below does not cover failures
		// that happen inside executeSQL.
		rs = search.executeSQL(allObjectToAClientJoinQuery, np);
		
				
		try {	
			// Even when the client has no linked objects, this returns a KMTObjectToClient that
			// carries the client UUID and holds no objects.
			objToClient = getAllObjectsForAClient(rs, client_uuid);
								
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}
		finally {
			
			 // Closes the Statement that produced the result set, and then the set itself, so the
			 // JDBC resources are released whether mapping succeeded or failed.
			 try {
	                if (rs != null) {
	                    rs.getStatement().close();
	                    rs.close();
	                    rs = null;
	                }
	            } catch (SQLException sqlException) {
	                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
	            }
			
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName,  objToClient == null ? null
				: objToClient.toString());
		return objToClient;
	}

	public KMTObjectToClient getAllKMTObjectsContainingSpecificPatternsToAClient(String client_uuid, String namePattern, String uuidPattern) throws TklmDataStoreException {
		
		String methodName = "getAllKMTObjectsContainingSpecificPatternsToAClient (uuid,namePattern,uuidPattern)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { client_uuid });
		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("CLIENT_UUID", client_uuid);
		
		KMTObjectToClient objToClient = null;
		ResultSet rs = null;
		// The SQL is built by appending to this copy of the base query, so the shared field text
		// never changes between calls.
		String andSql = getObjectToAClientContainingSpecificPatternJoinQuery;
		// the patterns are passed as bind parameters in the order of their placeholders
		if((namePattern != null)) {
			andSql += " AND obj.NAME LIKE ?";
			np.addParam("NAME", namePattern);
        }
		if((uuidPattern != null)) {
			andSql += " AND obj.UUID LIKE ?";
			np.addParam("UUID", uuidPattern);
        }
		
		rs = search.executeSQL(andSql, np);
				
		try {	
			objToClient = getAllObjectsForAClient(rs, client_uuid);
								
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}
		finally {
			
			 try {
	                if (rs != null) {
	                    rs.getStatement().close();
	                    rs.close();
	                    rs = null;
	                }
	            } catch (SQLException sqlException) {
	                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
	            }
			
		}
				
		debug.exit("klmstoreapi", CLASS_NAME, methodName, objToClient == null ? null
				: objToClient.toString());
		return objToClient;
	}
	
	public Integer getObjectsCountToAClient(String client_uuid, KMTObjectTypeEnum objectType) throws TklmDataStoreException {
		
		String methodName = "getAllObjectsToAClient (uuid,objectType)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { client_uuid });
		Search search = new Search();
		NamedParameters np = new NamedParameters();
		ResultSet rs = null;
		np.addParam("CLIENT_UUID", client_uuid);
		// Enum values are matched by their getType() result. SYMMETRICKEY binds the code 1 and
		// PRIVATEKEY binds 3; any other value adds no TYPE parameter.
		if (objectType.getType() == KMTObjectTypeEnum.SYMMETRICKEY.getType()) {
			np.addParam("TYPE", 1);
		} else if (objectType.getType() == KMTObjectTypeEnum.PRIVATEKEY.getType()) {
			np.addParam("TYPE", 3);
		}
		
		rs = search.executeSQL(getObjectCountToAClientJoinQuery, np);
		
		// The -1 default is returned unchanged if no row is read.
		Integer result = -1;
		try {	
			 
			// count(*) with no GROUP BY yields a single row, so this loop assigns the count once.
			while(rs.next()) {
				result = rs.getInt(1);
			}
								
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}
		finally {
			
			 try {
	                if (rs != null) {
	                    rs.getStatement().close();
	                    rs.close();
	                    rs = null;
	                }
	            } catch (SQLException sqlException) {
	                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
	            }
			
		}
				
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "ObjectsCount : " + result);
		return result;
	}
	
	/**
     * Search for object-to-client relations and return a collection of them.
     *
     * @param objToClient
     *            - search criteria
     * @return - collection of object-to-client relations.
     * @throws TklmDataStoreException
     */
    public Collection<KMTObjectToClient> search(KMTObjectToClient objToClient)
                    throws TklmDataStoreException {
                    String methodName = "search (client)";
                    debug.entry("klmstoreapi", CLASS_NAME, methodName,
                                    new Object[] { objToClient });
                    NamedParameters filterParams = new NamedParameters();
                    // Only the non-null UUID fields of the criteria object become filter
                    // parameters, and those are combined with AND.
                    mapColumnsToFilterParams(objToClient, filterParams);
                    Search search = new Search();
                    // The table is queried directly with no join, so each result carries only the
                    // link's two UUIDs and none of the object or client details.
                    ResultSet rs = search.searchByANDFilter("KMT_OBJECT_CLIENT_RN", "", filterParams);
                    Collection<KMTObjectToClient> objToClientList = new ArrayList<KMTObjectToClient>();
                    try {

                                    // Each row becomes its own KMTObjectToClient; if no rows
                                    // match, an empty list is returned.
                                    while (rs.next()) {
                                                    KMTObjectToClient thisObjToClient = processRow(rs);
                                                    objToClientList.add(thisObjToClient);
                                    }

                    } catch (SQLException sqlException) {
                                    Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
                                                                    sqlException);
                    } finally {

                                    try {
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
                    debug.exit("klmstoreapi", CLASS_NAME, methodName,
                                    "search Count = " + objToClientList.size());
                    return objToClientList;
    }
    
	public KLMClient getClientToAnObject(String objectUUID) throws TklmDataStoreException {
		
		KLMClient client = null;
		String methodName = "getClientToAnObject (objectUUID)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { objectUUID });
		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam("OBJECT_UUID", objectUUID);
		ResultSet rs = null;
		
		rs = search.executeSQL(getClientToAnObjectJoinQuery, np);
				
		try {	
			// The method returns a KLMClient object rather than null when no link row exists for
			// the object UUID.
			client = getKLMClient(rs);							
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}
		finally {
			
			 try {
	                if (rs != null) {
	                    rs.getStatement().close();
	                    rs.close();
	                    rs = null;
	                }
	            } catch (SQLException sqlException) {
	                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
	            }
			
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, 
		   client == null ? null : client.toString());
		return client;
		
	}
	
	/**
	 * Builds one KLMClient from every row. With several rows, each one overwrites the name, so the
	 * last row's NAME wins; with no rows the client is left empty.
	 */
	private KLMClient getKLMClient(ResultSet rs) throws TklmDataStoreException, SQLException {
		
		String methodName = "getKLMClient(ResultSet)";
		
		KLMClient client = new KLMClient();
		
		// The column names are read once, before iterating, so that setName is only called when
		// the query actually returned a NAME column.
		Set<String> colNameSet = Utils.getColumnNameSet(rs);
		while (rs.next()) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName,
					"FETCHING RECORD");
			if (colNameSet.contains("NAME")) {
				client.setName(rs.getString("NAME"));
			}
			
		}
		
		return client;
		
		
	}
	
	/**
	 * Collects every row into a single KMTObjectToClient for the given client, one KMTObject per
	 * row in result-set order; the counter is used only for the trace message.
	 */
	private KMTObjectToClient getAllObjectsForAClient(ResultSet rs, String client_uuid) throws TklmDataStoreException, SQLException {
		
		String methodName = "getAllObjectsForAClient(ResultSet,client_uuid)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		KMTObjectToClient kmtObjToClient = new KMTObjectToClient();
		kmtObjToClient.setClient_uuid(client_uuid);
		Set<String> colNameSet = Utils.getColumnNameSet(rs);
		int counter = 0;
		while (rs.next()) {
			counter += 1;
			debug.trace("klmstoreapi", CLASS_NAME, methodName,
					"FETCHING RECORD");
			KMTObject kmtObject = new KMTObject();
			// Each column is checked against the result-set metadata, so a query that omits UUID,
			// NAME or TYPE leaves that field unset instead of failing.
			if (colNameSet.contains("UUID")) {
				kmtObject.setUuid(rs.getString("UUID"));
				debug.trace("klmstoreapi", CLASS_NAME, methodName,
						"OBJECT UUID : " + rs.getString("UUID"));
			}
			
			if(colNameSet.contains("NAME")) {
				kmtObject.setName(rs.getString("NAME"));
			}
			
			if (colNameSet.contains("TYPE")) {
				// TYPE is read as a string and parsed into an int before it is stored on the
				// object.
				kmtObject.setType(Integer.parseInt(rs.getString("TYPE")));
			}
			
			kmtObjToClient.addObjectToClientObjectsList(kmtObject);
				
		}
		debug.trace("klmstoreapi", CLASS_NAME, methodName,
				"Total KMTObjects found is : " + counter);
		debug.exit("klmstoreapi", CLASS_NAME, methodName,  kmtObjToClient != null ? 
				kmtObjToClient.toString() : null);
		return kmtObjToClient;
		
	}

	
	/**
     * Process a row in the result set and create an object-to-client relation.
     *
     * @param ResultSet
     *            - result set.
     * @return KMTObjectToClient - object-to-client relation.
     * @throws TklmDataStoreException
     * @throws SQLException
     */
    private KMTObjectToClient processRow(ResultSet rs)
                    throws TklmDataStoreException, SQLException {
                    String methodName = "processRow(ResultSet)";
                    debug.entry("klmstoreapi", CLASS_NAME, methodName);
                    KMTObjectToClient kmtObjToClient = new KMTObjectToClient();
                    // processRow is called once per row by search, so this column lookup is
                    // repeated for every row.
                    Set<String> colNameSet = Utils.getColumnNameSet(rs);
                     
                    // Only CLIENT_UUID and OBJECT_UUID are copied from the row; any other columns
                    // in it are ignored.
                    if (colNameSet.contains("CLIENT_UUID")) {
                                    kmtObjToClient.setClient_uuid(rs.getString("CLIENT_UUID"));
                    }
                    if (colNameSet.contains("OBJECT_UUID")) {
                        kmtObjToClient.setObject_uuid(rs.getString("OBJECT_UUID"));
                    }
                    
                    
                    
                    debug.exit("klmstoreapi", CLASS_NAME, methodName,
                                    kmtObjToClient != null ? kmtObjToClient.toString() : null);
                    return kmtObjToClient;
    }
	
    /**
     * Map the object-to-client options into filter parameters.
     *
     * @param kmtObjToClient
     *            - object-to-client relation with options.
     * @param filterParams
     *            - named parameter map.
     */
    private void mapColumnsToFilterParams(KMTObjectToClient kmtObjToClient,
                    NamedParameters filterParams) {
    	
    	String client_uuid = kmtObjToClient.getClient_uuid();
    	// A null field adds no filter, so a criteria object with both UUIDs set matches at most
    	// the link rows for that exact client and object pair.
    	if (client_uuid != null) {
            filterParams.addParam("CLIENT_UUID", client_uuid);
    	}
    	
    	String obj_uuid = kmtObjToClient.getObject_uuid();
    	if (obj_uuid != null) {
            filterParams.addParam("OBJECT_UUID", obj_uuid);
    	}
    	
    }
	
}
