package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A low level class implementing delete of data objects in the data store by named parameters.
 *
 */
public class Delete {
    
    private static final String CLASS_NAME = Delete.class.getName();
       
    private KMSDebug debug = KMSDebug.getDebug();
     
    /**
     * Delete a data object in the data store by a name and unique value. For example, deleting a data object
     * by UUID will have a name "UUID" and the unique value for the associated data object. 
     * 
     * @param tableName
     * @param tableNameSuffix
     * @param paramName
     * @param paramValue
     * @return int returns the number of rows being affected.
     * @throws TklmDataStoreException 
     */
    public int delete( String tableName, String tableNameSuffix, String paramName, String paramValue )
                                     throws TklmDataStoreException {
        
        final String methodName = "delete(String, String, String, String)";
        // Stays -1 when executeUpdate fails and the handler returns, so callers can tell a failure
        // from zero rows.
        int count = -1;
        debug.entry( "klmstoreapi", methodName, CLASS_NAME, new Object[]{"table name = " + tableName + ", tableNameSuffix=" + tableNameSuffix + ", paramName=" + paramName + ", paramValue=" + paramValue });
        
        NamedParameters namedParams = new NamedParameters();
        // A null value deletes the rows where the column is null, as described for
        // deleteByANDFilter.
        namedParams.addParam( paramName, paramValue );
       
        count = deleteByANDFilter( tableName, tableNameSuffix, namedParams );
        
        return count;
    }
    
    /**
     * Delete the data objects in the data store matching all given named parameters.
     * Note: when a given parameter is null and it is mapped to some column, the operation associating with the 
     * column is treated as follows:
     * <column name > is null or <column name> == null   
     * @param tableName
     * @param tableNameSuffix
     * @param namedParams
     * @return int returns the number of rows being affected.
     * @throws TklmDataStoreException 
     */
    public int deleteByANDFilter( String tableName, String tableNameSuffix, NamedParameters namedParams )
                                     throws TklmDataStoreException {
        
        final String methodName = "delete(tableName, tableNameSuffix, namedParams)";
        int count = -1;
        debug.entry( "klmstoreapi", methodName, CLASS_NAME, new Object[]{"table name = " + tableName + ", tableNameSuffix=" + tableNameSuffix + ", params=" + namedParams});
        
        // All parameters are joined with AND; the parameter values are bound through the prepared
        // statement rather than placed in the SQL text.
        String sql = DeleteSQLFactory.getInstance().generatePreparedStatementSQL( tableName, tableNameSuffix, namedParams );        
        debug.trace("klmstoreapi", methodName, CLASS_NAME, "Delete SQL=" + sql );
        
        PreparedStatement prepSt = null;
        
        try {
            prepSt = Utils.createPreparedStatement(sql, namedParams); 
            count=prepSt.executeUpdate();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
			// Closed in finally so the statement is released on success and on failure.
			if (prepSt != null) {
				try {
					prepSt.close();
	            } catch (SQLException sqlException) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME,
			                methodName, sqlException);
				}
			}
        }
		debug.trace("klmstoreapi", methodName, CLASS_NAME, "Rows deleted=" + count );
        return count;
    }

}
