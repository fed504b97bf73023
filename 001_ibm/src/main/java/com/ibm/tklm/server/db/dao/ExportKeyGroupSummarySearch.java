package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMTExportKeyGroup;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Reads export key group summary rows and maps each one onto a KMTExportKeyGroup.
 */
class ExportKeyGroupSummarySearch 
{
	// The class name
	private static final String CLASS_NAME = ExportKeyGroupSummarySearch.class.getName();
	
	// Handle to KMSDebug object
	private final KMSDebug debug = KMSDebug.getDebug();
	
	// The instance
	private static ExportKeyGroupSummarySearch theInstance = null;
	
	private ExportKeyGroupSummarySearch() 
	{
		// Do Nothing
	}
	
	public static ExportKeyGroupSummarySearch getInstance() 
	{
		// Check if instance field has been initialized
		if (theInstance == null) {
			
			// Construct a new instance
			theInstance = new ExportKeyGroupSummarySearch();
		}
		
		// Return instance
		return theInstance;
	}

	
	/**
	 * Returns null for a null UUID or when no row matches. If several rows match, the last one
	 * read is the one returned.
	 */
	public KMTExportKeyGroup lookup(String exportUUID) 
			throws TklmDataStoreException 
	{
		String methodName = "lookup (exportUUID)";
		// Trace entry to method
		debug.entry("klmstoreapi", 
				CLASS_NAME, 
				"lookup (exportUUID)", 
				new Object[] {exportUUID});
		
		// Do not search if exportUUID is null!
		if (exportUUID == null) {
			
			// This early return skips the exit trace.
			return null;
		}		
		
		// Perform lookup
		Search search = new Search();
		ResultSet rs = search.lookup(
				ExportKeyGroupSummaryEntity.TABLE_NAME, 
				"", 
				ExportKeyGroupSummaryEntity.COLUMN_EXPORT_UUID, 
				exportUUID);
	
		KMTExportKeyGroup kmtExportKeyGroups = null;


		try {
			// Each row overwrites the previous result, so only the last matching row is kept.
			while (rs.next()) {
				
				kmtExportKeyGroups = processResultSet(rs);
			}			
		} catch (SQLException sqlException) {
			
			// After the handler runs, whatever was mapped before the error is still returned.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup (exportUUID)", sqlException);
		} finally {
			// Perform some cleanup
			try {
				
				// Closing the statement also closes its result set
				if (rs != null) {
					
					// Close statement and result set
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				
				// Pass the exception to the SQL exception handler
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		
		// Trace exit from method
		debug.exit("klmstoreapi", CLASS_NAME, 
				"lookup (exportUUID)", kmtExportKeyGroups);
		
		// Return the export key group
		return kmtExportKeyGroups;
		
	}	

	/**
	 * Returns every row, or an empty list when the table is empty. The statement and result set
	 * are closed in the finally block.
	 */
	public Collection<KMTExportKeyGroup> getAll() throws TklmDataStoreException
	{
		// Method name set to a string
		final String methodName = "getAll()";
			
		// Trace entry into method
		debug.entry("klmstoreapi", 
					CLASS_NAME, 
					methodName);	
		
		// Now perform search
		Search search = new Search();
		ResultSet rs = search.searchAll(ExportKeyGroupSummaryEntity.TABLE_NAME, "");
		
		// Collect the export key groups
		Collection<KMTExportKeyGroup> kmtExportKeyGRoupSummaryList = new ArrayList<KMTExportKeyGroup>();
		
		try {
			// Iterate over the result set
			while (rs.next()) {
				
				// Process the next row in the result set
				KMTExportKeyGroup exportKeyGoup = processResultSet(rs);
				
				kmtExportKeyGRoupSummaryList.add(exportKeyGoup);
			}
		} catch (SQLException sqlException) {
			
			// Pass the exception to the default handler
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			// Perform some cleanup
			try {
				
				// The statement is closed before the result set; closing a JDBC statement also
				// closes its result set.
				if (rs != null) {
					
					// Close result set
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				
				// Pass the exception to the SQL exception handler
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		
		// Trace exit from method
		debug.exit("klmstoreapi", 
					CLASS_NAME, 
					methodName, 
					"All Export Key Group History Count = " + kmtExportKeyGRoupSummaryList.size());
		
		return kmtExportKeyGRoupSummaryList;
	}
	
	/**
	 * Sets only the fields whose columns appear in the result, so a missing column leaves that
	 * field at the object's default.
	 */
	private KMTExportKeyGroup processResultSet(ResultSet rs) 
			throws TklmDataStoreException, SQLException 
	{
		String methodName = "processResultSet(rs)";
		// Trace entry to method
		debug.entry("klmstoreapi", CLASS_NAME, "processResultSet(rs)");
		
		// Create an export key group object
		KMTExportKeyGroup kmtExportKeyGroup = new KMTExportKeyGroup();
		// Column names from the result metadata; the checks below depend on them matching the
		// column constants exactly.
		Set<String> colNameSet = Utils.getColumnNameSet(rs);
		
		debug.trace("klmstoreapi", CLASS_NAME, 
			"processResultSet(rs)", colNameSet.toString());

		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_EXPORT_UUID)){	
			kmtExportKeyGroup.setExportUUID(rs.getString(ExportKeyGroupSummaryEntity.COLUMN_EXPORT_UUID));
		}

		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_START_TIME)) {
			kmtExportKeyGroup.setStartTime(rs.getTimestamp(ExportKeyGroupSummaryEntity.COLUMN_START_TIME));
		}
			
		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_END_TIME)) {			
			kmtExportKeyGroup.setEndTime(rs.getTimestamp(ExportKeyGroupSummaryEntity.COLUMN_END_TIME));
		}
		
		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_OPERATION)){	
			kmtExportKeyGroup.setOperation(rs.getInt(ExportKeyGroupSummaryEntity.COLUMN_OPERATION));
		}
		
		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_STATUS)){	
			kmtExportKeyGroup.setStatus(rs.getInt(ExportKeyGroupSummaryEntity.COLUMN_STATUS));
		}

		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_TARGET_EXPECTED)) {			
			kmtExportKeyGroup.setTargetExpected(rs.getInt(ExportKeyGroupSummaryEntity.COLUMN_TARGET_EXPECTED));
		}
		
		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_TARGET_COMPLETED)) {			
			kmtExportKeyGroup.setTargetCompleted(rs.getInt(ExportKeyGroupSummaryEntity.COLUMN_TARGET_COMPLETED));
		}
		
		// STATUS is read a second time with the same value, so this step has no further effect.
		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_STATUS)){	
			kmtExportKeyGroup.setStatus(rs.getInt(ExportKeyGroupSummaryEntity.COLUMN_STATUS));
		}
		
		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_DEVICE_TYPE)) {
			kmtExportKeyGroup.setDeviceType(rs.getString(ExportKeyGroupSummaryEntity.COLUMN_DEVICE_TYPE));
		}
			
		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_FILE_NAME)) {			
			kmtExportKeyGroup.setFileName(rs.getString(ExportKeyGroupSummaryEntity.COLUMN_FILE_NAME));
		}
		
		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_DESCRIPTION)) {			
			kmtExportKeyGroup.setDescription(rs.getString(ExportKeyGroupSummaryEntity.COLUMN_DESCRIPTION));
		}
		
		if (colNameSet.contains(ExportKeyGroupSummaryEntity.COLUMN_SUMMARY)) {			
			kmtExportKeyGroup.setSummary(rs.getString(ExportKeyGroupSummaryEntity.COLUMN_SUMMARY));
		}
		
		// Trace exit from method
		debug.exit("klmstoreapi", 
			CLASS_NAME, 
			"processResultSet(rs)", 
			kmtExportKeyGroup != null ? kmtExportKeyGroup.toString() : null);
	
		// Return the export key group
		return kmtExportKeyGroup;
	}
}
