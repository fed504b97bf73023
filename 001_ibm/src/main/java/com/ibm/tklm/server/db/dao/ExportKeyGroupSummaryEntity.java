/*
 * Stores and reads rows of the KMT_EXPORT_KEYGROUP_SUMMARY table through one lazily created shared
 * instance. Inserts go to ExportKeyGroupSummaryFactory, single and full reads go to
 * ExportKeyGroupSummarySearch, and only update builds its own statement here. The column-name
 * constants are the keys shared by all three classes, so the factory's insert map, the search's
 * row mapping and this update must use the same names for a field to round-trip.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMTExportKeyGroup;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Collection;

public class ExportKeyGroupSummaryEntity extends TklmEntity {
	private static final String className = ExportKeyGroupSummaryEntity.class.getName();
	
	/**
	 * Table named in every insert, lookup and update of these summaries, including those made by
	 * the factory and search classes.
	 */
	public static final String TABLE_NAME = "KMT_EXPORT_KEYGROUP_SUMMARY";
	
	public static final int TYPE_DEVICE = 0;
	public static final int TYPE_KMIP = 1;
	public static final int TYPE_USER_DEFINED = 2;
	
	/**
	 * Key column: update filters on it and the search looks rows up by it; when several rows
	 * match, lookup keeps the last one read.
	 */
	public static final String COLUMN_EXPORT_UUID = "EXPORT_UUID"; 
	
	public static final String COLUMN_START_TIME = "START_TIME"; 
	public static final String COLUMN_END_TIME = "END_TIME"; 
	
	public static final String COLUMN_OPERATION = "OPERATION"; 
	public static final String COLUMN_STATUS = "STATUS";

	public static final String COLUMN_TARGET_EXPECTED = "TARGET_EXPECTED"; 
	public static final String COLUMN_TARGET_COMPLETED = "TARGET_COMPLETED"; 
	
	public static final String COLUMN_SUMMARY = "SUMMARY"; 
	public static final String COLUMN_FILE_NAME = "FILE_NAME";
	
	public static final String COLUMN_DEVICE_TYPE = "DEVICE_TYPE"; 	
	public static final String COLUMN_DESCRIPTION = "DESCRIPTION"; 

	
	// The class name
	private static final String CLASS_NAME = ExportKeyGroupSummaryEntity.class.getName();
	
	// Handle to KMSDebug object
	private final KMSDebug debug = KMSDebug.getDebug();
	
	// The instance
	private static ExportKeyGroupSummaryEntity theInstance = null;
	
	private ExportKeyGroupSummaryEntity( ) {}
	
	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards;
	 * callers hold no per-call state beyond what they pass in.
	 */
	public static ExportKeyGroupSummaryEntity getInstance( ) 
	{
		/* Check if instance field has been initialized */
		if (theInstance == null)  {
			theInstance = new ExportKeyGroupSummaryEntity();
		}
		
		/* Return instance */
		return theInstance;
	}
	
	/**
	 * Delegates the insert to the factory and returns its result, which is the same object passed
	 * in, now carrying the export UUID read back after the insert.
	 */
	public KMTExportKeyGroup create(KMTExportKeyGroup exportKeyGroup) throws TklmDataStoreException 
	{
		String methodName = "create(KMTExportKeyGroup)";
		debug.entry("klmstoreapi", className, methodName,
			exportKeyGroup != null ? new Object[] { exportKeyGroup } : new Object[] {"null"});
		
		KMTExportKeyGroup kmtExportKeyGroup = ExportKeyGroupSummaryFactory.getInstance().create(exportKeyGroup);
	
		debug.exit("klmstoreapi", className, methodName,
			new Object[] { kmtExportKeyGroup });	
		
		return kmtExportKeyGroup;
	}

	
	/**
	 * Returns null without querying when exportUUID is null; otherwise returns the last row found
	 * for that UUID, or null when none matches.
	 */
	public KMTExportKeyGroup lookup(String exportUUID) 
		throws TklmDataStoreException 
	{
		String methodName = "lookup(exportUUID)";
		// Trace entry to method
		debug.entry("klmstoreapi", 
				CLASS_NAME, 
				"lookup(exportUUID)", 
				new Object[] {exportUUID});
					
		ExportKeyGroupSummarySearch search = ExportKeyGroupSummarySearch.getInstance();
		KMTExportKeyGroup keyGroup = search.lookup(exportUUID);
		
		// Trace exit from method
		debug.exit("klmstoreapi", 
				CLASS_NAME, 
				"lookup(exportUUID)", 
				keyGroup);
		
		// Return the export key group
		return keyGroup;
	}
	
	/**
	 * Returns every summary row in a new list, which is empty when the table has no rows.
	 */
	public Collection<KMTExportKeyGroup> getAll() throws TklmDataStoreException
	{
		final String methodName = "getAll()";
		debug.entry("klmapi",
			className, methodName);
		
		ExportKeyGroupSummarySearch search = ExportKeyGroupSummarySearch.getInstance();
		Collection<KMTExportKeyGroup> exportKeyGroupSummary = search.getAll();
		
		debug.exit("klmapi",
			className, methodName);
		
		return exportKeyGroupSummary;
	}
	
	/**
	 * Overwrites columns of the row chosen by export UUID; a null UUID makes the call a traced
	 * no-op that touches no row.
	 */
	public void update(String exportUUID, KMTExportKeyGroup exportKeyGroupummaryChanges) throws TklmDataStoreException 
	{
		String methodName = "update (exportUUID, exportKeyGroupummaryChanges)";
		/* Trace entry to method */
		debug.entry("klmstoreapi", className,
			methodName, new Object[] { exportUUID});
		
		/* Check if the export UUID is not set */
		if (exportUUID == null) {
			/* Trace exit from method */
			debug.exit("klmstoreapi", className,
					methodName, "Null Parameters");
			
			return;		
		}
		
		/* Create a new Update object */
		Update update = new Update();
		NamedParameters updateParams = new NamedParameters();
		NamedParameters filterParams = new NamedParameters();
		
		// END_TIME and STATUS are always added, even when the end time is null, while the
		// remaining fields use -1 or null to mean leave as stored. For example, targetExpected 5
		// with targetCompleted -1 writes TARGET_EXPECTED 5 and leaves TARGET_COMPLETED unchanged.
		updateParams.addParam(COLUMN_END_TIME, exportKeyGroupummaryChanges.getEndTime());
		updateParams.addParam(COLUMN_STATUS, exportKeyGroupummaryChanges.getStatus());
		if (exportKeyGroupummaryChanges.getTargetExpected() != -1)
			updateParams.addParam(COLUMN_TARGET_EXPECTED, exportKeyGroupummaryChanges.getTargetExpected());
		if (exportKeyGroupummaryChanges.getTargetCompleted() != -1)
			updateParams.addParam(COLUMN_TARGET_COMPLETED, exportKeyGroupummaryChanges.getTargetCompleted());	
		
		if (exportKeyGroupummaryChanges.getSummary() != null)
			updateParams.addParam(COLUMN_SUMMARY, exportKeyGroupummaryChanges.getSummary());
		
		if (exportKeyGroupummaryChanges.getDescription() != null)
			updateParams.addParam(COLUMN_DESCRIPTION, exportKeyGroupummaryChanges.getDescription());
		
		if (exportKeyGroupummaryChanges.getFileName() != null)
			updateParams.addParam(COLUMN_FILE_NAME, exportKeyGroupummaryChanges.getFileName());
		
		if (exportKeyGroupummaryChanges.getDeviceType() != null)
			updateParams.addParam(COLUMN_DEVICE_TYPE, exportKeyGroupummaryChanges.getDeviceType());
		
		// Only the export UUID filters the update, so every row holding that UUID receives the
		// same new values.
		filterParams.addParam(COLUMN_EXPORT_UUID, exportUUID);
				
		// Execute update
		try {
			update.execute(TABLE_NAME, "", updateParams, filterParams);
		} catch (TklmDataStoreException e) {
			e.printStackTrace();
		}
	}
}
