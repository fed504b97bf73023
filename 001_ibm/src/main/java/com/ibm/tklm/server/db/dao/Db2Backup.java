/*
 * Runs an online DB2 backup and describes it as a backup item, and keeps the last backup date in
 * the KMT_BACKUP table. backup() takes the database name from the JDBC URL with parseURL, starts
 * the backup through the jdbc Backup helper, and reads back the timestamp. It then finds the image
 * file whose name contains that timestamp and saves the backup directory in the data store
 * configuration. getLastBackupDate, updateLastBackupDate and initializeBackupTable read, overwrite
 * and empty that table.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.BackupException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Backup;
import com.ibm.tklm.server.db.dao.jdbc.DataBaseMetaData;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Db2Backup extends TklmEntity {

	private static final String className = Db2Backup.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Used by createRestoreUTCStoptime with the JVM default time zone, not UTC.
	 */
	private static final String UTC_DATE_FORMAT = "yyyy-MM-dd-HH.mm.ss";
	public static final String TABLE_NAME = "KMT_BACKUP";
	public static final String COLUMN_LASTBACKUPDATE = "LASTBACKUPDATE";

	/**
	 * Has no WHERE clause; getLastBackupDate uses only the first row returned.
	 */
	private static final String GET_LASTBACKUPTIMESTAMP = "SELECT"+ " "+COLUMN_LASTBACKUPDATE +" FROM KMT_BACKUP";

	private static Db2Backup theInstance;

	private Db2Backup() {
	}

	/**
	 * The instance is created lazily on the first call and reused afterwards.
	 */
	public static Db2Backup getInstance() {
		if (theInstance == null) {
			theInstance = new Db2Backup();
		}
		return theInstance;
	}

	/**
	 * create backup
	 */
	public KLMBackupDatabaseItem backup(String backupDirectoryPath) throws TklmDataStoreException {
		final String methodName = "backup";
		debug.entry("klmstoreapi", className, methodName);
		// get database name - it is required as input parameter to backup
		// function
		String backupTimeStamp = null;
		KLMBackupDatabaseItem backupDb = null;
		// The URL gives the database name that the backup call needs, and the product version is
		// copied into the returned item.
		DataBaseMetaData metaData = DataBaseMetaData.getInstance();
		String url = metaData.getURL();
		String dbVersion = metaData.getProductVersion();
		String databaseName = this.parseURL(url);
		// The database name is checked before the directory, so a bad URL is reported even when
		// the directory is also null.
		if (databaseName == null) {
			BackupException be = new BackupException("CTGKM0802E",new Object[]{url});
			be.setExceptionType(be.DBNAME);
			throw be;
		}
		if (backupDirectoryPath == null) {
			BackupException be = new BackupException("CTGKM0803E");
			be.setExceptionType(be.BACKUPDIR);
			throw be;
		}
		Backup backup = new Backup();
		ResultSet rs = null;
		try {
			// The first column of the first row returned is taken as the backup timestamp.
			rs = backup.backup(databaseName, backupDirectoryPath);
			// If no row comes back, backupDb stays null and none of the item fields are set.
			if (rs.next()) {
				backupDb = new KLMBackupDatabaseItem();
				backupTimeStamp = rs.getString(1);
				debug.trace("klmstoreapi", className, methodName, "Timestamp="+backupTimeStamp);
				backupDb.setDatabaseType(KLMBackupDatabaseItem.DB_TYPE.DB2);
				backupDb.setBackupTimestamp(backupTimeStamp);
				backupDb.setDBVersion(dbVersion);
				// The stop time comes from the current clock after the backup call returns, not
				// from the backup timestamp.
				String rollforwardStopTime = createRestoreUTCStoptime(new Date());
				debug.trace("klmstoreapi", className, methodName, "rollforwardStopTime="+rollforwardStopTime);
				backupDb.setRollforwardStopTime(rollforwardStopTime);
				backupDb.setBackupDirectoryPath(backupDirectoryPath);
			}
		} catch (SQLException sqlEx) {
			// The SQL error is tested against three cases in order: online backup not enabled,
			// invalid path, then no disk space. The first match becomes a BackupException with a
			// matching type.
			if(Utils.isOnlineBackupNotEnabled(sqlEx)){
				BackupException be = new BackupException("CTGKM0804E");
				be.setExceptionType(be.ONLINE_BACK_NOT_ENABLED);
				throw be;
			}else if(Utils.isInvalidBackupPath(sqlEx)){
				BackupException be = new BackupException("CTGKM0805E",new Object[]{backupDirectoryPath});
				be.setExceptionType(be.INVALIDPATH);
				throw be;
			}
			else if(Utils.isNoDiskSpaceError(sqlEx)){
				BackupException be = new BackupException("CTGKM0915E",new Object[]{backupDirectoryPath});
				be.setExceptionType(be.NODISKSPACE);
				throw be;
				
			}else{
				// Any other SQL error goes to the shared handler.
				Utils.defaultSqlExceptionHandler(Db2Backup.class.getName(), methodName, sqlEx);
			}

		} finally {
			try {
				// The result set is closed on every path, including after one of the exceptions
				// above.
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlEx) {
				Utils.defaultSqlExceptionHandler(Db2Backup.class.getName(), methodName, sqlEx);
			}
		}
		//get backup file - DB2 backupTimestamp is embedded in the backup file name 
		setDB2BackupFileName(backupDb);
		//save backup path in the data store configuration
		try {
			// replace only changes the in-memory entry for tklm.backup.db2.dir; write must follow
			// to store it.
			DataStoreConfig.getInstance().replace("tklm.backup.db2.dir", backupDirectoryPath);
			DataStoreConfig.getInstance().write();
		} catch (KLMException e) {
			debug.trace("klmstoreapi", className, methodName, e);
			throw new TklmDataStoreException(e);
		}
		debug.exit("klmstoreapi", className, methodName);
		return backupDb;
	}
	
	/**
	 * parse JDBC URL to extract DB name
	 * @param dbUrl
	 * @return database name
	 */
	private String parseURL(String dbUrl) {
		final String methodName = "parseURL(dbUrl)";
		debug.entry("klmstoreapi", className, methodName);
		final String delim = ":/";
		final boolean returnDelims = true;
		String host = null;
		String dbName = null;
		String protocol = null;
		String subProtocol = null;
		String slash1 = null;
		String slash2 = null;
		String port = null;
		String colon = null;
		if (dbUrl != null) {
			debug.trace("klmstoreapi", className, methodName, "dbUrl="+dbUrl);
			// returnDelims is true, so each ':' and '/' comes back as its own token, and the
			// checks below rely on that.
			StringTokenizer st = new StringTokenizer(dbUrl, delim, returnDelims);
			if (!st.hasMoreTokens()) {
				return null;
			}
			protocol = st.nextToken();
			if (protocol != null) {
				if (protocol.toLowerCase().equals("jdbc")) {
					debug.trace("klmstoreapi", className, methodName, "protocol="+protocol);
				} else {
					return null;
				}
			} else {
				return null;
			}
			if (!st.hasMoreTokens()) {
				return null;
			}
			colon = st.nextToken();
			if (colon != null) {
				if (colon.equals(":")) {
					debug.trace("klmstoreapi", className, methodName, "colon="+colon);
				} else {
					return null;
				}
			} else {
				return null;
			}
			if (!st.hasMoreTokens()) {
				return null;
			}
			subProtocol = st.nextToken();
			if (subProtocol != null) {
				if (subProtocol.toLowerCase().equals("db2")) {
					debug.trace("klmstoreapi", className, methodName, "subProtocol="+subProtocol);
				} else {
					return null;
				}
			} else {
				return null;
			}
			if (!st.hasMoreTokens()) {
				return null;
			}
			colon = st.nextToken();
			if (colon != null) {
				if (!colon.equals(":")) {
					return null;
				}
			} else {
				return null;
			}
			
			/**
			 * A slash is accepted in either of the next two tokens.
			 */
			if (!st.hasMoreTokens()) {
				return null;
			}
			// In the trace above, slash1 and slash2 are both "/". A single slash passes if either
			// token is one, but it consumes a token either way.
			slash1 = st.nextToken();
			slash2 = "";
			if (st.hasMoreTokens() == true) {
				slash2 = st.nextToken();
			}
			if ((slash1 != null) && (slash2 != null)) {
				if (slash1.equals("/") || slash2.equals("/")) {
					debug.trace("klmstoreapi", className, methodName, "slash1="+slash1);
					debug.trace("klmstoreapi", className, methodName, "slash2="+slash2);
				} else {
					return null;
				}
			} else {
				return null;
			}
			if (!st.hasMoreTokens()) {
				return null;
			}
			// The host is optional. If this token is already ':' or '/', it is handled as the port
			// or database separator.
			String Token = st.nextToken();
			if (Token != null) {
				if (!Token.equals(":") && !Token.equals("/")) {
					host = Token;
					if (!st.hasMoreTokens()) {
						return null;
					}
					Token = st.nextToken();
					debug.trace("klmstoreapi", className, methodName, "host="+host);
				}
			} else {
				return null;
			}
			if (Token.equals(":")) {
				if (st.hasMoreTokens()) {

					Token = st.nextToken();
					port = Token;
					debug.trace("klmstoreapi", className, methodName, "port="+port);
					// After the port, the next token is read so the '/' check below can find the
					// database name.
					if (st.hasMoreTokens() == true) {
						Token = st.nextToken();
					}

				}
			}
			// Only the token right after '/' is taken, so text after a later ':' or '/' is
			// ignored. If there is no '/', dbName stays null.
			if (Token.equals("/")) {
				if (st.hasMoreTokens()) {
					dbName = st.nextToken();
					debug.trace("klmstoreapi", className, methodName, "dbName="+dbName);
				} else {
					return null;
				}
			}
		}
		debug.exit("klmstoreapi", className, methodName);
		return dbName;
	}


	/**
	 * use backup directory path and check if the directory contains a file that has the backup timestamp in its name;
	 * if a match is found set its path as the backup file path of the database item
	 * @param databaseItem
	 */
	private void setDB2BackupFileName(KLMBackupDatabaseItem databaseItem){
		String dirPath = databaseItem.getBackupDirectoryPath();
		// With no directory, or one that does not exist, the backup file path is left unset.
		if (dirPath == null){
			return;
		}
		File fileDir = new File(dirPath);
		if(!fileDir.exists()){
			return;
		}
		String timestamp = databaseItem.getBackupTimestamp();
		File[] backupFiles = fileDir.listFiles();
		// The first plain file whose name contains the timestamp wins. listFiles gives no defined
		// order, so if several files match, which one wins is not fixed.
		for(File f : backupFiles){
			if(!f.isDirectory()){
				String fileName = f.getName();
				if(fileName.contains(timestamp)){
					try {
						databaseItem.setBackupFilePath(f.getCanonicalPath());
					} catch (IOException e) {
						// If the canonical path fails, the stack trace is printed and the method
						// returns with the path unset.
						e.printStackTrace();
					}
					return;
				}
			}
		}
		
	}
	


	/**
	 * Format backup completion date in the default time zone with the format: yyyy-MM-dd-HH.mm.ss
	 * @param date - backup completion date
	 * @return formatted backup date: yyyy-MM-dd-HH.mm.ss
	 */
	public static String createRestoreUTCStoptime(Date date) {
		// For example, a date at 14:05:09 local time gives a time part of "14.05.09". The date
		// part uses dashes, and a dash joins it to the time.
		DateFormat df = new SimpleDateFormat(UTC_DATE_FORMAT);
		df.setTimeZone(TimeZone.getDefault());
		return df.format(date);
	}
	
	public Date getLastBackupDate() throws TklmDataStoreException{
		final String methodName = "getLastBackupTimestamp ()";
		debug.entry("admin",  className, methodName);
		Search search = new Search();
		String sql = GET_LASTBACKUPTIMESTAMP;
		NamedParameters filterParams = new NamedParameters();
		// Empty parameters, because the query has no placeholders.
		ResultSet rs =search.executeSQL(sql , filterParams);
	
		try{
			// Returns null when no rows exist or when no result set is returned.
			if(rs!=null && rs.next()){
				return rs.getTimestamp(1);
			}
		}catch(SQLException sqlException){
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
		}finally{
			try{
				if(rs!=null){
				// The owning statement is closed before the result set, so both are released.
				rs.getStatement().close();
					rs.close();
				rs=null;
				}
			}catch(SQLException sqlException){
				Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
			}
		}
		return null;
	}
	
	public void updateLastBackupDate(Date lastBackupDate) throws TklmDataStoreException{
		final String methodName = "updateLastBackupTimestamp (timestamp)";
		debug.entry("admin",  className, methodName);
		Update update = new Update();
		NamedParameters filterParams = new NamedParameters();
		NamedParameters updateParams = new NamedParameters();
		// A null date is bound as a null Timestamp, which clears the stored value.
		if(lastBackupDate==null){
			Timestamp ts = null;
			updateParams.addParam(COLUMN_LASTBACKUPDATE, ts);	
		}else{
			// Converts to java.sql.Timestamp at the same millisecond so JDBC can bind it.
			Timestamp ts = new Timestamp(lastBackupDate.getTime());
			updateParams.addParam(COLUMN_LASTBACKUPDATE, ts);	
		}
		// The filter parameters are empty and the filter string is "".
		update.execute(TABLE_NAME, "", updateParams, filterParams);
		debug.exit("admin",  className, methodName);
	}
	
	
	public int initializeBackupTable() throws TklmDataStoreException{
		final String methodName = "initializeBackupTable ()";
		debug.entry("admin", className, methodName);
		int rowsDeleted =0;
		Statement stmnt = null;
	
		try{
			stmnt = Utils.createStatement();
			// Removes every row of KMT_BACKUP. The returned count is the number of rows removed.
			rowsDeleted  = stmnt.executeUpdate("DELETE FROM KMT_BACKUP");
		}catch(SQLException e){
			e.printStackTrace();
			Utils.defaultSqlExceptionHandler(className, methodName, e);
		}finally{
			if(stmnt!=null){
				try{
					stmnt.close();
				}catch(SQLException sqlException){
					Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
				}
			}
		
		}
		debug.trace("admin",  className, methodName, "Rows deleted: "+rowsDeleted);
		// Stays 0 if the delete threw an SQLException and the handler returned.
		return rowsDeleted;
	}
}
