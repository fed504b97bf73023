/*
 * Default per-table migration and restore handler; most hooks are no-ops or return null or false,
 * and subclasses override the ones a table needs. Before a table is handled, preTableProcessing or
 * preTableRestoreProcessing stores the connection in srcCon. Before a row's columns are read,
 * preGetObjectofColumns stores that row's result set in rs, and getObjectForExistingColumn reads
 * from it. A string-keyed property map lets callers pass settings to a handler, and helpers build
 * a parameterized INSERT from result-set column metadata.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

import com.ibm.sklm.server.migrate.v2v.common.ColumnData;
import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.common.ITableDataHandler;
import com.ibm.sklm.server.migrate.v2v.common.ITableRestoreDataHandler;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GenericTableDataHandler implements ITableDataHandler, Constants,ITableRestoreDataHandler {

	private static KMSDebug debug = KMSDebug.getInstance();
	protected Connection srcCon;
	/**
	 * Per-handler settings; adding a key twice keeps only the last value, and a missing key reads
	 * as null.
	 */
	private Map<String,Object> customProps = new HashMap<String,Object>();

	protected ResultSet rs;

	/**
	 * Sends the text to the debug trace and also prints it to standard output.
	 */
	protected void log(String txt){
		debug.trace("all", this.getClass().getName(), "log", txt);
		System.out.println(txt);
	}

	protected void logException(Throwable th){
		debug.trace("all", this.getClass().getName(), "log", th);
	}

	/**
	 * Builds one ColumnData per result column in result order, using JDBC's 1-based indexes; a
	 * null result set gives null rather than an empty list.
	 */
	protected List<ColumnData> getColumnsData(ResultSet rs)throws Exception{
		if(rs==null)return null;
		ResultSetMetaData rsmd = rs.getMetaData();
		int colCnt = rsmd.getColumnCount();
		List<ColumnData> cdList = new ArrayList<ColumnData>();
		for(int i=1;i<=colCnt;i++){
			ColumnData cd = new ColumnData(rsmd.getColumnType(i),rsmd.getColumnName(i),rsmd.getColumnClassName(i));
			cdList.add(cd);
		}
		return cdList;
	}

	/**
	 * Example: table T with columns A and B gives "INSERT INTO T(A, B) VALUES (?, ?)"; no space
	 * separates the table name from the column list.
	 */
	protected String getInitialInsertStatement(String tableName,List<ColumnData> columns){
		StringBuilder sb = new StringBuilder("INSERT INTO "+ tableName);
		String colNames = getColumnNames(columns);
		sb.append(colNames).append(" VALUES ").append("(").append(getParamString(columns.size())).append(")");
		return sb.toString();
	}

	/**
	 * Returns size placeholders joined by ", ", so 3 gives "?, ?, ?"; zero or a negative size
	 * gives an empty string.
	 */
	protected String getParamString(int size){
		StringBuilder sb = new StringBuilder("");
		for(int i=0;i<size;i++){
			sb.append("?");
			if(i<size-1){
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	/**
	 * Joins the column names with ", " in list order inside parentheses; an empty list gives "()".
	 */
	protected String getColumnNames(List<ColumnData> columns){
		StringBuilder sb = new StringBuilder("(");
		for(Iterator<ColumnData> iterator = columns.iterator();iterator.hasNext();){
			ColumnData cd = iterator.next();
			sb.append(cd.getName());
			if(iterator.hasNext()){
				sb.append(", ");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	public void addCustomProperty(String property,Object value){
		customProps.put(property, value);
	}

	public Object getCustomProperty(String property){
		return customProps.get(property);
	}

	public boolean containsCustomProperty(String property){
		return customProps.containsKey(property);
	}

	public boolean isObsolete(String colName){
		return false;
	}

	public Object getObjectForColumn(String colName)throws Exception{
		return null;
	}

	public boolean isNewColumn(String colName){
		return false;
	}

	/**
	 * Only records the connection, so overrides must call this before any step that uses srcCon.
	 */
	public void preTableProcessing(Connection conn, TableNameDetails tableNameDetails, String backpFilePath, List<String> filePaths)throws Exception{
		this.srcCon = conn;
	}

	public void preGetObjectofColumns(ResultSet rs)throws Exception{
			this.rs = rs;
	}

	public Object addDefaultValues(TableNameDetails tableNameDetails)throws Exception{
		return null;
	}

	/**
	 * Needs preGetObjectofColumns to have run for the current row; until then rs is null and this
	 * throws NullPointerException.
	 */
	public Object getObjectForExistingColumn(String colName)throws Exception{
        return rs.getObject(colName);	
	}

	public void postGetObjectofColumns(ResultSet rs)throws Exception{}

	public boolean processRows(){
		return true;
	}

	public void postTableProcessing(){
	}

	public boolean handleTemplateData(SKLMDB readSklmdb) throws KLMException {

		return false;
	}

	public void postRestoreTableProcessing(Connection conn , String tableName) throws Exception {
		
	}

	/**
	 * Restore-side counterpart that also records the connection in srcCon.
	 */
	@Override
	public void preTableRestoreProcessing(Connection conn, TableNameDetails tableNameDetails, String backpFilePath)
			throws Exception {
		this.srcCon = conn;
		
	}

	@Override
	public void processDefaultValues(TableNameDetails tableNameDetails,
			String databaseSchema , Connection conn, List<String> defaultFiles) throws Exception {
		
	}
}
