/*
 * Rewrites the identifiers of stored keys, certificates and devices across related tables, then
 * records each rewrite as a ConflictChange through ConflictChangeEntity. Each public operation has
 * a short form that passes a null connection and schema; the long form then takes a connection
 * from ConnectionFactory, otherwise it uses the caller's connection and prepends databaseSchema
 * directly to every table name. A UUID renewal inserts a copy of the key or certificate row under
 * a fresh UUID, repoints referencing columns in the other tables, and only then deletes the old
 * row. Alias and serial number changes are plain UPDATEs matched on the old value. Any
 * SQLException is logged and rethrown as a KLMException, and in that case no change record is
 * written.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.vobjects.ConflictChange;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class ConflictResolutionEntity {

	private static final String CLASS_NAME = ConflictResolutionEntity.class.getName();

	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Shared instance handed out by getInstance; the class has no instance fields, so every caller
	 * works through the same object.
	 */
	private static ConflictResolutionEntity theInstance = null;

	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static ConflictResolutionEntity getInstance(){

		if(theInstance == null)
			theInstance = new ConflictResolutionEntity();


		return theInstance;		
	}


	/**
	 * Writes a trace entry under the fixed method label "log"; the operations use it to trace the
	 * connection they run on.
	 */
	private void log (String txt){
		debug.trace( "all", CLASS_NAME, "log", txt); 		
	}

	/**
	 * Same as log but attaches the throwable; each SQLException passes through here before it is
	 * wrapped.
	 */
	private void logError (String txt, Throwable th){
		debug.trace( "all", CLASS_NAME, "log", txt, th); 		
	}
	
	//UUID
	
	public void renewUUID(String type, String oldUUID) throws KLMException{
		 
			 // Passing null for both the connection and the schema makes the long form obtain its
			 // own connection.
			 renewUUID(type, oldUUID,null, null);
		
	}
	
	/**
	 * type is compared case-insensitively with "key" and "certificate", and any other value throws
	 * KLMException("unsupported type"). A null type fails at the first equalsIgnoreCase call with
	 * a NullPointerException.
	 */
	public void renewUUID(String type, String oldUUID, Connection conn, String databaseSchema) throws KLMException{
		String METHOD_NAME = "renewUUID";
		debug.entry( "all", CLASS_NAME, METHOD_NAME, new Object[] { type, oldUUID });
	
		// Without a caller connection, any schema that was passed is discarded and the table names
		// are used as they stand. With a connection, the schema must carry its own separator:
		// "APP." plus "KMT_KEY" gives "APP.KMT_KEY".
		if (conn == null) {

			conn = ConnectionFactory.getInstance().getConnection();

			databaseSchema = "";


		}
		log("Conn="+conn);
		
		
		if (type.equalsIgnoreCase("key"))
		{
			//generate new UUID for key
			String newUUID = UUIDFactory.getInstance().createUUID("KEY");

			try {
				// The copy is inserted before any reference is moved and the old row is deleted
				// last, so at every step the UUIDs referenced from the other tables still have a
				// KMT_KEY row.
				insertDuplicateKeyForTable(conn, databaseSchema, "KMT_KEY", oldUUID, newUUID);


				updateValueForTable(conn, databaseSchema, "KMT_KEYSTR_RN", "UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_NAME", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_GLOBAL_NAMES", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_ALTERNATIVE_NAME", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_OBJECTGROUP", "MEMBER_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_APPINFO", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_CRYPTOPARAMS", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_CUSTOM", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_DIGEST", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_LINK", "LINK_SOURCE_OBJECT_UUID", oldUUID, newUUID);
				// KMT_KMIP_ATTR_LINK is updated once per column, so both the links that start at
				// the object and the links that end at it are repointed. A link from the object to
				// itself has both of its ends changed.
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_LINK", "LINK_TARGET_OBJECT_UUID", oldUUID, newUUID);
				// Group membership is repointed only in this key branch; the certificate branch
				// leaves KMT_GROUP_MEMBERS alone.
				updateValueForTable(conn, databaseSchema, "KMT_GROUP_MEMBERS", "MEMBERID", oldUUID, newUUID);

				// The old row is removed only after every reference has moved to the new UUID.
				deleteValueForKey(conn, databaseSchema, "KMT_KEY", "UUID", oldUUID);
			
			} catch (SQLException e) {
				
				logError(e.getMessage(), e);
				
				// This method issues no rollback, so whether the statements that ran before the
				// failure persist depends on the connection's commit mode.
				throw new KLMException(e);


			}
			
			Date now = new Date ();
			// Stores the ordinals of the enum constants, so the recorded numbers follow the
			// declaration order of ConflictChange.ObjectType and ChangeType.
			ConflictChange change = new ConflictChange (ConflictChange.ObjectType.KEY.ordinal(), ConflictChange.ChangeType.UUID.ordinal(),
					oldUUID, newUUID, new Timestamp(now.getTime()));
			ConflictChangeEntity.getInstance().create(change);
			
		}
		else if (type.equalsIgnoreCase("certificate"))
		{
			//generate new UUID for certificate
			String newUUID = UUIDFactory.getInstance().createUUID("CERTIFICATE");
			
			
			try {
			
				// Follows the same order as the key branch: copy the certificate row, repoint the
				// references, then delete the old row.
				insertDuplicateCertForTable(conn, databaseSchema, "KMT_CERT", oldUUID, newUUID);


				updateValueForTable(conn, databaseSchema, "KMT_CERTSTR_RN", "UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_NAME", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_GLOBAL_NAMES", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_ALTERNATIVE_NAME", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_OBJECTGROUP", "MEMBER_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_APPINFO", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_CRYPTOPARAMS", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_CUSTOM", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_DIGEST", "MANAGED_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_LINK", "LINK_SOURCE_OBJECT_UUID", oldUUID, newUUID);
				updateValueForTable(conn, databaseSchema, "KMT_KMIP_ATTR_LINK", "LINK_TARGET_OBJECT_UUID", oldUUID, newUUID);

				deleteValueForKey(conn, databaseSchema, "KMT_CERT", "UUID", oldUUID);
							
			} catch (SQLException e) {
				
				logError(e.getMessage(), e);
				
				throw new KLMException(e);


			}
			
			Date now = new Date ();
			// Recorded as a CERTIFICATE change of kind UUID, with the old and new UUID and the
			// current time.
			ConflictChange change = new ConflictChange (ConflictChange.ObjectType.CERTIFICATE.ordinal(), ConflictChange.ChangeType.UUID.ordinal(),
					oldUUID, newUUID, new Timestamp(now.getTime()));
			ConflictChangeEntity.getInstance().create(change);
		}
		else
			throw new KLMException("unsupported type");
	}


	/**
	 * Copies the KMT_CERT row whose UUID equals oldValue into a new row through INSERT ... SELECT
	 * from the same table. Parameter 1 supplies the new UUID in the select list and parameter 2
	 * selects the source row. If no row matches, nothing is inserted and no error is raised, so
	 * the caller's later steps still run. Both column lists must stay identical and in the same
	 * order: a column added to only one of them breaks the statement, and a column left out of
	 * both gets its default in the copy.
	 */
	private void insertDuplicateCertForTable(Connection conn, String databaseSchema, String tableName, String oldValue, String newValue) throws SQLException {
		String METHOD_NAME = "insertDuplicateCertForTable";
		String tableDataSql = "Insert into "+ databaseSchema+ tableName +
				" (UUID, DESCRIPTION, ISSUERNAME, SERIALNUMBER, SUBJECTNAME, TARGETUUID, CREATIONDATE, ACTIVATIONDATE, EXPIRATIONDATE, DESTROYDATE, COMPROMISEDATE, RETIREDATE, AUTOSTATECHANGE, STATE, PREVSTATE , " +
				" OWNER, \tARCHIVETIME,\tHASHVALUE, VERSION, NOTIFY, TRUSTED, LEASE_TIME , CONTACT_INFO, LAST_CHANGED_DATE, COMPROMISE_OCCURRENCE_DATE, OPERATIONAL_POLICY, CERTIFICATE_TYPE , PROCESS_START_DATE, " +
				" PROTECT_STOP_DATE, REVOKE_REASON_CODE , REVOKE_REASON_MESSAGE, USAGE_VALUE, USAGE_TOTAL, USAGE_LIMIT_TYPE, KEY_DATA, PENDING_TRUST, PENDING_TRUST_DATE, DIGITAL_SIGNATURE_ALGORITHM, CERTIFICATE_LENGTH, " +
				" X509EXT_SKI, SHA1PUBKEY_SKI, CRYPTO_USAGE, ALGORITHM, LENGTH, ORIGINAL_CREATION_DATE) " +
				" select ? , DESCRIPTION, ISSUERNAME, SERIALNUMBER, SUBJECTNAME, TARGETUUID, CREATIONDATE, ACTIVATIONDATE, EXPIRATIONDATE, DESTROYDATE, COMPROMISEDATE, RETIREDATE, AUTOSTATECHANGE, STATE, PREVSTATE , " +
				" OWNER, \tARCHIVETIME,\tHASHVALUE, VERSION, NOTIFY, TRUSTED, LEASE_TIME , CONTACT_INFO, LAST_CHANGED_DATE, COMPROMISE_OCCURRENCE_DATE, OPERATIONAL_POLICY, CERTIFICATE_TYPE , PROCESS_START_DATE, " +
				" PROTECT_STOP_DATE, REVOKE_REASON_CODE , REVOKE_REASON_MESSAGE, USAGE_VALUE, USAGE_TOTAL, USAGE_LIMIT_TYPE, KEY_DATA, PENDING_TRUST, PENDING_TRUST_DATE, DIGITAL_SIGNATURE_ALGORITHM, CERTIFICATE_LENGTH, " +
				" X509EXT_SKI, SHA1PUBKEY_SKI, CRYPTO_USAGE, ALGORITHM, LENGTH, ORIGINAL_CREATION_DATE "+
				" from "+ databaseSchema+ tableName + " where UUID=? ";
		
		debug.trace( "all", CLASS_NAME, METHOD_NAME,"tableDataSql="+tableDataSql);

		PreparedStatement statement = conn.prepareStatement (tableDataSql);
		statement.setString(1,newValue);
		statement.setString(2,oldValue);
		int result = statement.executeUpdate();


		debug.trace( "all", CLASS_NAME, METHOD_NAME,"number of rows updated=" +result);


		statement.close();

		
	}


	/**
	 * Same INSERT ... SELECT pattern as the certificate copy, but with the KMT_KEY column list.
	 * The single tableName serves as both the target and the source, so the copy lands in the
	 * table it came from.
	 */
	private void insertDuplicateKeyForTable(Connection conn, String databaseSchema, String tableName, String oldValue, String newValue) throws SQLException {
		String METHOD_NAME = "insertDuplicateKeyForTable";
		String tableDataSql = "Insert into "+ databaseSchema+ tableName +
				" (UUID, TYPE, DESCRIPTION, ALGORITHM, LENGTH, CREATIONDATE, EXPIRATIONDATE, RETIREDATE, DESTROYDATE, AUTOSTATECHANGE, ACTIVATIONDATE, "+ 
				" COMPROMISEDATE, ARCHIVETIME, STATE, PREVSTATE, OWNER, HASHVALUE, VERSION, PENDING, FORMAT, LEASE_TIME, CONTACT_INFO, LAST_CHANGED_DATE, " +
				" OPERATIONAL_POLICY, COMPROMISE_OCCURRENCE_DATE, PROCESS_START_DATE, PROTECT_STOP_DATE, REVOKE_REASON_CODE, REVOKE_REASON_MESSAGE, USAGE_VALUE, "+ 
				" USAGE_TOTAL, USAGE_LIMIT_TYPE, CRYPTO_USAGE, KEY_DATA, X509EXT_SKI, SHA1PUBKEY_SKI, ORIGINAL_CREATION_DATE) "+
				" select ? , TYPE, DESCRIPTION, ALGORITHM, LENGTH, CREATIONDATE, EXPIRATIONDATE, RETIREDATE, DESTROYDATE, AUTOSTATECHANGE, ACTIVATIONDATE, "+ 
				" COMPROMISEDATE, ARCHIVETIME, STATE, PREVSTATE, OWNER, HASHVALUE, VERSION, PENDING, FORMAT, LEASE_TIME, CONTACT_INFO, LAST_CHANGED_DATE, OPERATIONAL_POLICY, " +
				" COMPROMISE_OCCURRENCE_DATE, PROCESS_START_DATE, PROTECT_STOP_DATE, REVOKE_REASON_CODE, REVOKE_REASON_MESSAGE, USAGE_VALUE, USAGE_TOTAL, USAGE_LIMIT_TYPE, CRYPTO_USAGE, KEY_DATA, X509EXT_SKI, SHA1PUBKEY_SKI, ORIGINAL_CREATION_DATE "+
					" from "+ databaseSchema+ tableName + " where UUID=? ";
		
		debug.trace( "all", CLASS_NAME, METHOD_NAME,"tableDataSql="+tableDataSql);

		PreparedStatement statement = conn.prepareStatement (tableDataSql);
		statement.setString(1,newValue);
		statement.setString(2,oldValue);
		int result = statement.executeUpdate();


		debug.trace( "all", CLASS_NAME, METHOD_NAME,"number of rows updated=" +result);


		statement.close();

		
	}


	/**
	 * Only the two values are bound as parameters; the schema, table and column are concatenated
	 * into the SQL. With no schema, table KMT_KMIP_ATTR_LINK and column LINK_TARGET_OBJECT_UUID
	 * yield "Update KMT_KMIP_ATTR_LINK Set LINK_TARGET_OBJECT_UUID= ? WHERE
	 * LINK_TARGET_OBJECT_UUID= ?". Every matching row is changed, and a count of zero is accepted
	 * silently.
	 */
	private void updateValueForTable(Connection conn, String databaseSchema, String tableName,String columnName, String oldValue, String newValue) throws SQLException{
		String METHOD_NAME = "updateValueForTable";
		String tableDataSql = "Update "+ databaseSchema+ tableName +" Set "+columnName+"= ? WHERE "+columnName+"= ?";
		debug.trace( "all", CLASS_NAME, METHOD_NAME,"tableDataSql="+tableDataSql);

		PreparedStatement statement = conn.prepareStatement (tableDataSql);
		statement.setString(1,newValue);
		statement.setString(2,oldValue);
		int result = statement.executeUpdate();


		debug.trace( "all", CLASS_NAME, METHOD_NAME,"number of rows updated=" +result);


		statement.close();

	}

	/**
	 * Deletes every row whose column equals oldValue; the traced count is the number of rows
	 * deleted.
	 */
	private void deleteValueForKey(Connection conn, String databaseSchema, String tableName,String columnName, String oldValue) throws SQLException{
		String METHOD_NAME = "deleteValueForKey";
		String tableDataSql = "Delete From "+ databaseSchema+ tableName +" WHERE "+columnName+"= ?";
		debug.trace( "all", CLASS_NAME, METHOD_NAME,"tableDataSql="+tableDataSql);

		PreparedStatement statement = conn.prepareStatement (tableDataSql);
		statement.setString(1,oldValue);
		int result = statement.executeUpdate();


		debug.trace( "all", CLASS_NAME, METHOD_NAME,"number of rows updated=" +result);


		statement.close();

	}
	
	//Serial Number
	
	public void changeName(String type, String oldName, String newName) throws KLMException{
		changeName(type, oldName, newName, null, null);
	}
	
	/**
	 * Only the type "device" is handled, by renaming SERIALNO in KMT_DEVICE for every row that
	 * holds oldName; any other type throws KLMException("unsupported type").
	 */
	public void changeName(String type, String oldName, String newName, Connection conn, String databaseSchema) throws KLMException{
		String METHOD_NAME = "changeName";
		debug.entry( "all", CLASS_NAME, METHOD_NAME, new Object[] { type, oldName, newName });
	
		if (conn == null) {

			conn = ConnectionFactory.getInstance().getConnection();

			databaseSchema = "";


		}
		log("Conn="+conn);
		
	
		if (type.equalsIgnoreCase("device"))
		{
			String tableName = "KMT_DEVICE";
			String tableDataSql = "Update "+ databaseSchema+ tableName +" Set SERIALNO= ? WHERE SERIALNO= ?";
			try {
				PreparedStatement statement = conn.prepareStatement (tableDataSql);
				statement.setString(1,newName);
				statement.setString(2,oldName);
				int result = statement.executeUpdate();


				debug.trace( "all", CLASS_NAME, METHOD_NAME,"number of rows updated=" +result);


				statement.close();
			} catch (SQLException e) {

				logError(e.getMessage(), e);

				throw new KLMException(e);


			}
			Date now = new Date ();
			// Recorded as a DEVICE change of kind SERIALNUMBER, holding the old and new serial.
			ConflictChange change = new ConflictChange (ConflictChange.ObjectType.DEVICE.ordinal(), ConflictChange.ChangeType.SERIALNUMBER.ordinal(),
					oldName, newName, new Timestamp(now.getTime()));
			ConflictChangeEntity.getInstance().create(change);
		}
		else
			throw new KLMException("unsupported type");
	}

	//Alias

	public void renewKeyAlias(String oldAlias, String newAlias) throws KLMException{
		renewKeyAlias(oldAlias, newAlias, null, null);
	}
	/**
	 * Renames ALIAS in KMT_KEYSTR_RN for every row equal to oldAlias, then records a KEY change of
	 * kind ALIAS. There is no type argument, and a count of zero still produces the record.
	 */
	public void renewKeyAlias(String oldAlias, String newAlias, Connection conn, String databaseSchema) throws KLMException{
		String METHOD_NAME = "renewKeyAlias";
		debug.entry( "all", CLASS_NAME, METHOD_NAME, new Object[] { oldAlias, newAlias });

		if (conn == null) {

			conn = ConnectionFactory.getInstance().getConnection();

			databaseSchema = "";


		}
		log("Conn="+conn);


		String tableName = "KMT_KEYSTR_RN";
		String tableDataSql = "Update "+ databaseSchema+ tableName +" Set ALIAS= ? WHERE ALIAS= ?";
		try {
			PreparedStatement statement = conn.prepareStatement (tableDataSql);
			statement.setString(1,newAlias);
			statement.setString(2,oldAlias);
			int result = statement.executeUpdate();


			debug.trace( "all", CLASS_NAME, METHOD_NAME,"number of rows updated=" +result);


			statement.close();
		} catch (SQLException e) {

			logError(e.getMessage(), e);

			throw new KLMException(e);


		}
		Date now = new Date ();
		ConflictChange change = new ConflictChange (ConflictChange.ObjectType.KEY.ordinal(), ConflictChange.ChangeType.ALIAS.ordinal(),
				oldAlias, newAlias, new Timestamp(now.getTime()));
		ConflictChangeEntity.getInstance().create(change);
		
		debug.exit("all", CLASS_NAME, METHOD_NAME);

	}
	public void changeCertificateAlias(String oldAlias, String newAlias) throws KLMException{
		changeCertificateAlias( oldAlias, newAlias, null, null);
	}
	/**
	 * Runs four UPDATEs in one try block: certificate store aliases, key store aliases, then the
	 * two device alias columns. A failure partway leaves the earlier statements executed and skips
	 * the change record.
	 */
	public void changeCertificateAlias(String oldAlias, String newAlias, Connection conn, String databaseSchema) throws KLMException{
		String METHOD_NAME = "changeCertificateAlias";
		debug.entry( "all", CLASS_NAME, METHOD_NAME, new Object[] { oldAlias, newAlias });

		if (conn == null) {

			conn = ConnectionFactory.getInstance().getConnection();

			databaseSchema = "";


		}
		log("Conn="+conn);


		String tableName = "KMT_CERTSTR_RN";
		String tableDataSql = "Update "+ databaseSchema+ tableName +" Set ALIAS= ? WHERE ALIAS= ?";
		try {
			PreparedStatement statement = conn.prepareStatement (tableDataSql);
			statement.setString(1,newAlias);
			statement.setString(2,oldAlias);
			int result = statement.executeUpdate();


			debug.trace( "all", CLASS_NAME, METHOD_NAME,"number of rows updated=" +result);


			statement.close();
			
			
			// The same old alias is also renamed in the key store table, so any key row sharing
			// that alias is renamed along with the certificate.
			tableName = "KMT_KEYSTR_RN";
			tableDataSql = "Update "+ databaseSchema+ tableName +" Set ALIAS= ? WHERE ALIAS= ?";
			
				statement = conn.prepareStatement (tableDataSql);
				statement.setString(1,newAlias);
				statement.setString(2,oldAlias);
					result = statement.executeUpdate();


				debug.trace( "all", CLASS_NAME, METHOD_NAME,"number of rows updated=" +result);


				statement.close();
			
			
			tableName = "KMT_DEVICE";
			// KEYALIAS1 and KEYALIAS2 are updated by separate statements, so a device that holds
			// the alias in both columns has both of them changed.
			tableDataSql = "Update "+ databaseSchema+ tableName +" Set KEYALIAS1= ? WHERE KEYALIAS1= ?";
				
			statement = conn.prepareStatement (tableDataSql);
			statement.setString(1,newAlias);
			statement.setString(2,oldAlias);
			result = statement.executeUpdate();


			debug.trace( "all", CLASS_NAME, METHOD_NAME,"number of rows updated=" +result);


			statement.close();
			
			
			tableName = "KMT_DEVICE";
			tableDataSql = "Update "+ databaseSchema+ tableName +" Set KEYALIAS2= ? WHERE KEYALIAS2= ?";
				
			statement = conn.prepareStatement (tableDataSql);
			statement.setString(1,newAlias);
			statement.setString(2,oldAlias);
			result = statement.executeUpdate();


			debug.trace( "all", CLASS_NAME, METHOD_NAME,"number of rows updated=" +result);


			statement.close();
		} catch (SQLException e) {

			logError(e.getMessage(), e);

			throw new KLMException(e);


		}
		Date now = new Date ();
		// A single record of kind CERTIFICATE/ALIAS covers all four updates, including those to
		// the key store and device rows.
		ConflictChange change = new ConflictChange (ConflictChange.ObjectType.CERTIFICATE.ordinal(), ConflictChange.ChangeType.ALIAS.ordinal(),
				oldAlias, newAlias, new Timestamp(now.getTime()));
		ConflictChangeEntity.getInstance().create(change);
		
		debug.exit("all", CLASS_NAME, METHOD_NAME);

	}
	
	
}
