/*
 * Inserts one export key group summary row built from a KMTExportKeyGroup value object. create
 * turns the object into a column-to-value map with getNamedParametersMap and executes the insert
 * on the entity's table. It then copies the value held under the export UUID key in that same map
 * back onto the object and returns it. The factory is a lazily created shared instance that keeps
 * no per-call state.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMTExportKeyGroup;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

public class ExportKeyGroupSummaryFactory {
	/**
	 * Set on the first getInstance call and reused for every later call.
	 */
	private static ExportKeyGroupSummaryFactory factory = null;
	private static final String className = ExportKeyGroupSummaryFactory.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	public static ExportKeyGroupSummaryFactory getInstance() {
		if (factory == null) {
			factory = new ExportKeyGroupSummaryFactory();
		}
		return factory;
	}
	
	public KMTExportKeyGroup create(KMTExportKeyGroup exportKeyGroup) throws TklmDataStoreException 
	{
		String methodName = "create(KMTExportKeyGroup)";
		debug.entry("klmstoreapi", className, "create(KMTExportKeyGroup)",
			new Object[] {exportKeyGroup.toString()});

		Insert insert = new Insert();
		// The map is built before the insert and read again after it, so the UUID set on the
		// object is whatever this map holds under EXPORT_UUID once execute returns.
		NamedParameters params = getNamedParametersMap(exportKeyGroup);
		insert.execute(ExportKeyGroupSummaryEntity.TABLE_NAME, "", params);
		
		/* Set the export UUID on the export key group from the insert parameters */
		exportKeyGroup.setExportUUID((String) params.getParamValue(ExportKeyGroupSummaryEntity.COLUMN_EXPORT_UUID));
    
		debug.exit("klmstoreapi", className, "create(KMTExportKeyGroup)",
				exportKeyGroup.toString());
		return exportKeyGroup;
	}
	
	
	/**
	 * EXPORT_UUID, START_TIME, OPERATION and STATUS are always included with whatever their
	 * getters return; every other column is included only when its value is not null or, for the
	 * two target counts, not -1. For example, targetExpected 3, targetCompleted -1 and null end
	 * time, summary, description, file name and device type give five entries.
	 */
	private NamedParameters getNamedParametersMap(
			KMTExportKeyGroup exportKeyGroup) throws TklmDataStoreException 
	{
		String methodName = "getNamedParametersMap(KMTExportKeyGroup)";
		debug.entry("klmstoreapi", className,
			"getNamedParametersMap(KMTExportKeyGroup)");
	
		NamedParameters np = new NamedParameters();
		np.addParam(ExportKeyGroupSummaryEntity.COLUMN_EXPORT_UUID, exportKeyGroup.getExportUUID());
		np.addParam(ExportKeyGroupSummaryEntity.COLUMN_START_TIME, exportKeyGroup.getStartTime());
		np.addParam(ExportKeyGroupSummaryEntity.COLUMN_OPERATION, exportKeyGroup.getOperation());
		np.addParam(ExportKeyGroupSummaryEntity.COLUMN_STATUS, exportKeyGroup.getStatus());

		if (exportKeyGroup.getEndTime() != null)
			np.addParam(ExportKeyGroupSummaryEntity.COLUMN_END_TIME, exportKeyGroup.getEndTime());
		
		if (exportKeyGroup.getTargetExpected() != -1)
			np.addParam(ExportKeyGroupSummaryEntity.COLUMN_TARGET_EXPECTED, exportKeyGroup.getTargetExpected());
		if (exportKeyGroup.getTargetCompleted() != -1)
			np.addParam(ExportKeyGroupSummaryEntity.COLUMN_TARGET_COMPLETED, exportKeyGroup.getTargetCompleted());
		if (exportKeyGroup.getSummary() != null)
			np.addParam(ExportKeyGroupSummaryEntity.COLUMN_SUMMARY, exportKeyGroup.getSummary());
		if (exportKeyGroup.getDescription() != null)
			np.addParam(ExportKeyGroupSummaryEntity.COLUMN_DESCRIPTION, exportKeyGroup.getDescription());
		if (exportKeyGroup.getFileName() != null)
			np.addParam(ExportKeyGroupSummaryEntity.COLUMN_FILE_NAME, exportKeyGroup.getFileName());
		if (exportKeyGroup.getDeviceType() != null)
			np.addParam(ExportKeyGroupSummaryEntity.COLUMN_DEVICE_TYPE, exportKeyGroup.getDeviceType());
	
		debug.exit("klmstoreapi", className,
			"getNamedParametersMap(KMTExportKeyGroup)");	
			
		return np;
	}
}
