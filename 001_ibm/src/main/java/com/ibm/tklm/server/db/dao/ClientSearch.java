package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Read-only access to the KMT_CLIENT table, turning rows into KLMClient objects. Every query
 * closes both its statement and result set before returning, whether rows were found or not.
 */
public class ClientSearch {
	
	private static final String CLASS_NAME = ClientSearch.class.getName();
	private KMSDebug debug = KMSDebug.getDebug();
	private static ClientSearch theInstance = null;

	private ClientSearch() {}
	
	/**
	 * Get a unique instance of our search class.
	 * 
	 * @return A unique instance of our search class.
	 */
	public static ClientSearch getInstance() {
		// Lazy creation without synchronization, so two threads calling this at once can each
		// build their own instance. The class holds no per-call state, so that only costs an extra
		// object.
		if (theInstance == null)
			theInstance = new ClientSearch();
		return theInstance;
	}
	
	/**
	 * Look-up a Key Lifecycle Client based on the UUID
	 * 
	 * @param uuid The UUID for the client to be looked-up.
	 * @return a KLMClient object for the specified UUID.
	 * @throws TklmDataStoreException ObjectDoesNotExistException if no client is found for the specified UUID.
	 */
	public KLMClient lookup(String uuid) throws TklmDataStoreException {
		String methodName = "lookup (uuid)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {uuid});

		KLMClient client = null;
		Search search = new Search();
		// The UUID column is searched for an exact match. Only the first matching row is used, so
		// any extra rows are ignored.
		ResultSet rs = search.lookup("KMT_CLIENT", "", "UUID", uuid);
		try {
			if (rs.next()) {
				client = processRow(rs);
			} else {
				// The exit trace is written here because the throw below skips the exit trace at
				// the end of the method.
				debug.exit("klmstoreapi", CLASS_NAME, methodName, "Client=null");
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectUUID(uuid);
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CLIENT);
				throw odnee;
			}
		} catch (SQLException sqlException) {
			// If this handler returns without throwing, client is still null and the method
			// returns null instead of raising ObjectDoesNotExistException.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if(rs != null) {
					// The statement is reached through the result set, so it must be fetched
					// before rs.close(). The reverse order could make getStatement fail on a
					// closed result set.
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, client == null ? null : client.toString());
		return client;
	}

	/**
	 * Look-up a Key Lifecycle Client based on the Host and Port.
	 * 
	 * @param ip The host IP / name for the client
	 * @param port The port number for the client
	 * @return a KLMClient object for the specified host and port. If Client object is not found for the the specified host and port, returns null.
	 * @throws TklmDataStoreException
	 */
	public KLMClient lookup(String ip, int port) throws TklmDataStoreException { 
		String methodName = "lookup (ip,port)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {ip, Integer.valueOf(port)});

		KLMClient client = null;
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam("IP_HOSTNAME", ip);
		filterParams.addParam("PORT", port);
		Search search = new Search();
		// Host and port must both match. A row with the right host and another port is not
		// returned.
		ResultSet rs = search.searchByANDFilter("KMT_CLIENT", "", filterParams);
		try {
			if (rs.next()) {
				client = processRow(rs);
			} else {
				debug.exit("klmstoreapi", CLASS_NAME, methodName, "Client=null");
				// The finally block still runs after this return, so the statement and result set
				// are closed on the not-found path as well.
				return null;
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if(rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, client == null ? null : client.toString());
		return client;
	}

	/**
	 * Search clients table filtered by the set attributes of the passed client.
	 * 
	 * @param client Client whose set attributes form the filter.
	 * @return Client objects found for your search inside a collection of Key Lifecycle Client objects 
	 * 			If no Client objects are found for the the specified filtered (i.e. search), returns an empty collection of Client objects.
	 * @throws TklmDataStoreException 
	 */
	public Collection<KLMClient> search(KLMClient client) throws TklmDataStoreException {
		String methodName = "search (client)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {client});
		
		NamedParameters filterParams = new NamedParameters();
		// Only the fields that are set on the probe become conditions. A probe with nothing set
		// adds no filter at all and matches every client.
		mapColumnsToFilterParams(client, filterParams);
		Search search = new Search();
		ResultSet rs = search.searchByANDFilter("KMT_CLIENT", "", filterParams);
		Collection<KLMClient> klmClientList = new ArrayList<KLMClient>();
		try {
			while (rs.next()) {
				KLMClient thisClient = processRow(rs);
				klmClientList.add(thisClient);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if(rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "search Count = " + klmClientList.size());
		return klmClientList;
	}
	
	/**
	 * Get all clients from the table.
	 * 
	 * @return Client objects inside a collection.
	 *         Returns an empty collection of clients, if the table does not have 
	 *         any clients.
	 */
	public Collection<KLMClient> getAll() throws TklmDataStoreException {
		String methodName = "getAll()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		Search search = new Search();
		ResultSet rs = search.searchAll("KMT_CLIENT", "");
		Collection<KLMClient> klmClientList = new ArrayList<KLMClient>();
		try {
			while (rs.next()) {
				KLMClient client = processRow(rs);
				klmClientList.add(client);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if(rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "AllClients Count = " + klmClientList.size());
		return klmClientList;
	}

	/**
	 * Get a page of clients from the table.
	 * 
	 * @param offset The offset of the first row to return.
	 * @param count The number of rows to return.
	 * @return Client objects inside a collection.
	 *         Returns an empty collection of clients, if the table does not have any clients.
	 */
	public Collection<KLMClient> getAll(int offset, int count) throws TklmDataStoreException {
		String methodName = "getAll(offset,count)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		Search search = new Search();
		// The empty parameter set means no filter, so this pages over the whole table. Paging is
		// done with offset and count.
		ResultSet rs = search.searchByANDFilter("KMT_CLIENT", "", new NamedParameters(), offset, count);
		Collection<KLMClient> klmClientList = new ArrayList<KLMClient>();
		try {
			while (rs.next()) {
				KLMClient client = processRow(rs);
				klmClientList.add(client);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if(rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "AllClients Count = " + klmClientList.size());
		return klmClientList;
	}

	/**
	 * A helper method to build a Key Lifecycle client from the current row.
	 * 
	 * @param rs The ResultSet to process
	 */
	private KLMClient processRow(ResultSet rs) throws TklmDataStoreException, SQLException {
		String methodName = "processRow(ResultSet)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		KLMClient klmClient = new KLMClient();
		// Columns are read only if the result set contains them. A narrower query leaves the
		// missing fields at KLMClient's defaults instead of raising a SQLException.
		Set<String> colNameSet = Utils.getColumnNameSet(rs);
		if (colNameSet.contains("UUID")) {
			klmClient.setUuid(rs.getString("UUID"));
		}
		if (colNameSet.contains("IP_HOSTNAME")) {
			klmClient.setHost(rs.getString("IP_HOSTNAME"));
		}
		if (colNameSet.contains("PORT")) {
			// getInt returns 0 for SQL NULL. A NULL port therefore reads as 0, not as the -1 that
			// the filter code treats as unset.
			klmClient.setPort(rs.getInt("PORT"));
		}
		if (colNameSet.contains("PRI_EMAIL")) {
			klmClient.setPrimaryEMail(rs.getString("PRI_EMAIL"));
		}
		if (colNameSet.contains("PRI_PHONE")) {
			klmClient.setPrimaryPhone(rs.getString("PRI_PHONE"));
		}
		if (colNameSet.contains("BKUP_EMAIL")) {
			klmClient.setBackupEMail(rs.getString("BKUP_EMAIL"));
		}
		if (colNameSet.contains("BKUP_PHONE")) {
			klmClient.setBackupPhone(rs.getString("BKUP_PHONE"));
		}
		if (colNameSet.contains("CAPABILITIES")) {
			klmClient.setCapabilities(rs.getString("CAPABILITIES"));
		}
		if (colNameSet.contains("MECHANISMS")) {
			klmClient.setMechanisms(rs.getString("MECHANISMS"));
		}
		if (colNameSet.contains("INFO")) {
			klmClient.setInformation(rs.getString("INFO"));
		}
		if (colNameSet.contains("CRYPTO_USAGE")) {
			klmClient.setCryptoUsage(rs.getString("CRYPTO_USAGE"));
		}
		if (colNameSet.contains("NAME")) {
			klmClient.setName(rs.getString("NAME"));
		}
		if (colNameSet.contains("TYPE")) {
			klmClient.setType(rs.getInt("TYPE"));
		}
		if (colNameSet.contains("DEV_TYPE_UUID")) {
			// Despite its name, this column is read as an integer.
			klmClient.setDeviceTypeUUID(rs.getInt("DEV_TYPE_UUID"));
		}
		if (colNameSet.contains("ADD_COL_1")) {
			klmClient.setAdditionalInfo1(rs.getString("ADD_COL_1"));
		}
		if (colNameSet.contains("ADD_COL_2")) {
			klmClient.setAdditionalInfo2(rs.getString("ADD_COL_2"));
		}
		if (colNameSet.contains("ADD_COL_3")) {
			klmClient.setAdditionalInfo3(rs.getString("ADD_COL_3"));
		}
		if (colNameSet.contains("ADD_COL_4")) {
			klmClient.setAdditionalInfo4(rs.getString("ADD_COL_4"));
		}
		if (colNameSet.contains("ADD_COL_5")) {
			klmClient.setAdditionalInfo5(rs.getString("ADD_COL_5"));
		}
		// klmClient is always non-null at this point, so the null branch is never taken.
		debug.exit("klmstoreapi", CLASS_NAME, methodName, klmClient != null ? klmClient.toString() : null);
		return klmClient;
	}
	
	/*
	 * This method populates named parameters object (filterParams) to be used in the search for Clients
	 * with the values in the attributes of KLMClient object that is passed in.
	 * Whenever any attribute of KLMClient is set (not null, or not -1 for numbers), a corresponding entry is made into the
	 * named parameters.
	 */
	private void mapColumnsToFilterParams(KLMClient client, NamedParameters filterParams) {
		// The "unset" markers are null for strings and -1 for ints. A real value of -1 can never
		// be used as a filter.
		String uuid = client.getUuid();
		if (uuid != null) {
			filterParams.addParam("UUID", uuid);
		}
		String host = client.getHost();
		if (host != null) {
			filterParams.addParam("IP_HOSTNAME", host);
		}
		int port = client.getPort();
		if (port != -1) {
			filterParams.addParam("PORT", port);
		}
		String primaryEmail = client.getPrimaryEMail();
		if (primaryEmail != null) {
			filterParams.addParam("PRI_EMAIL", primaryEmail);
		}
		String primaryPhone = client.getPrimaryPhone();
		if (primaryPhone != null) {
			filterParams.addParam("PRI_PHONE", primaryPhone);
		}
		String backupEmail = client.getBackupEMail();
		if (backupEmail != null) {
			filterParams.addParam("BKUP_EMAIL", backupEmail);
		}
		// BKUP_PHONE can be filtered on, and processRow reads it back into the result.
		String backupPhone = client.getBackupPhone();
		if (backupPhone != null) {
			filterParams.addParam("BKUP_PHONE", backupPhone);
		}
		int type = client.getType();
		if (type != -1) {
			filterParams.addParam("TYPE", type);
		}
		String name = client.getName();
		if (name != null) {
			filterParams.addParam("NAME", name);
		}
		int deviceTypeUUID = client.getDeviceTypeUUID();
		if (deviceTypeUUID != -1) {
			filterParams.addParam("DEV_TYPE_UUID", deviceTypeUUID);
		}
		String information = client.getInformation();
		if (information != null) {
			filterParams.addParam("INFO", information);
		}
		String cryptoUsage = client.getCryptoUsage();
		if (cryptoUsage != null) {
			filterParams.addParam("CRYPTO_USAGE", cryptoUsage);
		}
		String capabilities = client.getCapabilities();
		if (capabilities != null) {
			filterParams.addParam("CAPABILITIES", capabilities);
		}
		String mechanisms = client.getMechanisms();
		if (mechanisms != null) {
			filterParams.addParam("MECHANISMS", mechanisms);
		}
		String additionalInfo1 = client.getAdditionalInfo1();
		if (additionalInfo1 != null) {
			filterParams.addParam("ADD_COL_1", additionalInfo1);
		}
		String additionalInfo2 = client.getAdditionalInfo2();
		if (additionalInfo2 != null) {
			filterParams.addParam("ADD_COL_2", additionalInfo2);
		}
		String additionalInfo3 = client.getAdditionalInfo3();
		if (additionalInfo3 != null) {
			filterParams.addParam("ADD_COL_3", additionalInfo3);
		}
		String additionalInfo4 = client.getAdditionalInfo4();
		if (additionalInfo4 != null) {
			filterParams.addParam("ADD_COL_4", additionalInfo4);
		}
		String additionalInfo5 = client.getAdditionalInfo5();
		if (additionalInfo5 != null) {
			filterParams.addParam("ADD_COL_5", additionalInfo5);
		}
	}
}
