package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.DataStoreConfig;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

public class Backup {
    
    private static final String CLASS_NAME = Backup.class.getName();

    private final  KMSDebug debug = KMSDebug.getDebug();

    /**
     * Online backup a database as specified by the dbName in the given backupFilePath.
     * 
     * @param dbName - the name of the database 
     * @param backupFilePath - backup file path.
     * @return ResultSet returns the result set produced by the backup command, or null
     *         when none was returned or a handled SQL exception occurred.   
     *  
     * @throws SQLException 
     * @throws TklmDataStoreException 
     */
    public ResultSet backup( String dbName, String backupFilePath ) throws SQLException, TklmDataStoreException{
        
        final String methodName = "backup(dbName, backupFilePath)";
        debug.entry( "klmstoreapi", CLASS_NAME, methodName, new Object[]{dbName, backupFilePath});
        
        CallableStatement callStmt = null;
		ResultSet rs = null;
		// The backup runs through the DB2 ADMIN_CMD procedure, which takes the whole command as
		// one string parameter.
		String sql = "CALL SYSPROC.ADMIN_CMD(?)"; 
		String backupCmdPattern = (String)DataStoreConfig.getInstance().get("tklm.backup.db2.command");
		// The path is wrapped in single quotes so that paths with spaces stay one argument of the
		// backup command.
		String backupCmd = MessageFormat.format(backupCmdPattern, new Object[]{ dbName, "'" + String.valueOf(backupFilePath).replace("'", "''") + "'"});
		
		debug.trace("klmstoreapi", CLASS_NAME, methodName, backupCmd);
		try{
			callStmt = Utils.createCallableStatement( sql );
			// Set after the statement is created, so this call can still get its connection while
			// others are refused for the rest of the backup.
			ConnectionFactory.restrictAccess = true;
			callStmt.setString(1, backupCmd );
			callStmt.execute();
			rs = callStmt.getResultSet(); 
		}catch( SQLException sqlException) {
			// Errors the caller must report are rethrown; all others go to the default handler.
		    if (Utils.isOnlineBackupNotEnabled(sqlException)||Utils.isInvalidBackupPath(sqlException)||Utils.isNoDiskSpaceError(sqlException)){
                // These three conditions are rethrown to the caller; the statement is not closed
                // on this path.
                throw sqlException;
            }
			Utils.defaultSqlExceptionHandler(Backup.class.getName(), methodName, sqlException);
			if( callStmt != null ){
				try{					
					callStmt.close();
				}catch(SQLException sql1Exception){
					Utils.defaultSqlExceptionHandler(Backup.class.getName(), methodName, sql1Exception); 
				}
			}
		}finally{
		    // Always cleared, even when an exception is rethrown, so a failed backup never leaves
		    // the data store locked.
		    ConnectionFactory.restrictAccess = false; 
		}
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
		// On success the statement stays open because the result set depends on it; the caller
		// owns closing both.
		return rs;
	}
}
