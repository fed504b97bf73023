package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;
import com.ibm.tklm.server.db.dao.jdbc.impl.TableColumn;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Executes a single UPDATE statement
 *
 */
public class Update {
	private static final String CLASS_NAME = Update.class.getName();
	private final  KMSDebug  debug = KMSDebug.getDebug();
	
	/**
	 * Executes an UPDATE statement with given filter criteria
	 * 
	 * @param tableName table name (without suffix)
	 * @param tableNameSuffix table name suffix, if any
	 * @param updateParams parameters to update
	 * @param filterParams filter for update
	 * @throws TklmDataStoreException
	 */
	public void execute(String tableName, String tableNameSuffix, NamedParameters updateParams, NamedParameters filterParams) 
			throws TklmDataStoreException {
		final String methodName = "execute(tableName, tableNameSuffix, updateParams, filterParams)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {tableName, tableNameSuffix, updateParams, filterParams});
		String sql = UpdateSQLFactory.getInstance().generateParametersUpdate(tableName, tableNameSuffix, updateParams, filterParams);
		Table table = (Table)DataBaseMetaData.getInstance().getTableMap().get(tableName);
		// The table is not checked for null, so an unknown name fails here.
		List<TableColumn> columns = table.getColumns();
		
		PreparedStatement prepSt = null;
		try {
			prepSt = Utils.createPreparedStatement(sql);
			setParams(prepSt, updateParams, filterParams, columns);
			prepSt.executeUpdate();
		} catch (SQLException sqlException) {
			// Exceptions pass to the default handler, which determines whether the caller sees a
			// failure.
			Utils.defaultSqlExceptionHandler(Update.class.getName(),  "execute()", sqlException);
		} finally {
			if (prepSt != null) {
				try {
				
					prepSt.close();
				} catch (SQLException sqlException) {
					Utils.defaultSqlExceptionHandler(Update.class.getName(), "execute()", sqlException);
				}
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}
	
	private void setParams(PreparedStatement prepSt, NamedParameters updateParams, NamedParameters filterParams, List<TableColumn> columns) 
		throws SQLException {
		final String methodName = "setParams(prepSt, updateParams, filterParams)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {prepSt, updateParams, filterParams});
		Iterator iter = updateParams.getOrderedValueIterator();
		// Update values bind first, then filter values continue the same index, matching the
		// SET-then-WHERE order of the generated SQL.
		int i = 1; //since paramater index starts at 1 (not 0)
		while (iter.hasNext()) {
			Object paramValue = iter.next();
			if (paramValue == null) {
				// A null value is bound with the column type taken at position i - 1 in the column
				// list, so this depends on that list lining up with the order of the update
				// parameters.
				TableColumn tblColumn = columns.get(i - 1);
				
				prepSt.setObject(i, null, tblColumn.getDataType());
				
			} else {
				prepSt.setObject(i, paramValue);
			}
			i++;
		}
		
		iter = filterParams.getOrderedValueIterator();
		while (iter.hasNext()) {
			Object paramValue = iter.next();
			prepSt.setObject(i, paramValue);
			i++;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

}
