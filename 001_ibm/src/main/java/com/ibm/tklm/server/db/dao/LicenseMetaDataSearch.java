/*
 * Reads license rows and enriches each one with data from other tables. lookup returns the row for
 * one device group, or null when none exists, and searchAll returns every row. For each row, the
 * group name is resolved through DeviceTypeEntity, and the number of devices whose original device
 * type equals the group id is counted through DeviceMetaDataEntity. Every result set is closed,
 * together with its statement, in a finally block. SQL errors are handed to
 * Utils.defaultSqlExceptionHandler.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class LicenseMetaDataSearch {

    private final KMSDebug debug = KMSDebug.getDebug();
    private static final String CLASS_NAME = LicenseMetaDataSearch.class.getName();
    private static LicenseMetaDataSearch theInstance = null;
    private LicenseMetaDataSearch() {
    }

    /**
     * Creates the single instance on the first call and reuses it afterwards.
     */
    public static LicenseMetaDataSearch getInstance() {
        if (theInstance == null) {
            theInstance = new LicenseMetaDataSearch();
        }
        return theInstance;
    }

    public KLMLicenseInfo lookup(int deviceGroup) throws TklmDataStoreException {
    	String methodName = "lookup (int)";
        debug.entry("klmstoreapi", LicenseMetaDataSearch.CLASS_NAME, methodName, new Object[] { deviceGroup });

        Search search = new Search();
        ResultSet rs = null;
        // Selects license rows whose DEVICETYPE equals deviceGroup.
        rs = search.searchByIntegerId(LicenseEntity.TABLE_NAME, "",
                LicenseEntity.COLUMN_DEVICETYPE, deviceGroup);

        KLMLicenseInfo klmLicense = null;

        try {
            // Only the first matching row is used; any further rows are ignored.
            if (rs.next()) {
                klmLicense = processRow(rs);
                
                // get device group name
                DeviceTypeEntity devTypeEntity = DeviceTypeEntity.getInstance();
                KLMDeviceType type = devTypeEntity.lookup(klmLicense.getDeviceGroupInt());
                
                // get number of devices in device group
                DeviceMetaDataEntity devSearch = DeviceMetaDataEntity.getInstance();
                // A template device with only its original device type set, so searchByTemplate
                // matches every device created with this group.
                KLMDevice klmDev = new KLMDevice();
                klmDev.setOrigDeviceType(klmLicense.getDeviceGroupInt());
                Collection<KLMDevice> devices = devSearch.searchByTemplate(klmDev, null);
                // With no matching devices, the device count keeps KLMLicenseInfo's default. With
                // 3 matching devices it becomes 3.
                if (devices != null && !devices.isEmpty()) {
                	klmLicense.setNumberOfDevices(devices.size());
                }
                
                klmLicense.setDeviceGroupName(type.getName());
            } else {
                // no license record for this device group
    			debug.exit("klmstoreapi", CLASS_NAME, methodName, "license=null");
            	// Returning inside try still runs the finally block, so the statement and result
            	// set are closed on this path too.
            	return null;
            }

        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    // The statement is reached through the result set and closed before it, so
                    // neither is left open after the method ends.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            }
        }
        
        debug.trace("klmstoreapi", CLASS_NAME, methodName, "license=" + klmLicense.toString());
        debug.exit("klmstoreapi", LicenseMetaDataSearch.CLASS_NAME, methodName, klmLicense.toString());
        return klmLicense;
    }

    /**
     * Returns an empty collection when the table has no rows; processResultSet consumes and closes
     * the result set.
     */
    public Collection<KLMLicenseInfo> searchAll() throws TklmDataStoreException {
        String methodName = "searchAll()";

        debug.entry("klmstoreapi", LicenseMetaDataSearch.CLASS_NAME, methodName);

        Search search = new Search();
        ResultSet rs = null;
        rs = search.searchAll(LicenseEntity.TABLE_NAME, "");

        Collection<KLMLicenseInfo> klmLicenses = processResultSet(rs);

        debug.exit("klmstoreapi", LicenseMetaDataSearch.CLASS_NAME, methodName, klmLicenses);

        return klmLicenses;
    }


    /**
     * Iterates every row, building a KLMLicenseInfo with the same column mapping as processRow
     * plus the group name and device count enrichment. Rows are added in result set order.
     */
    private Collection<KLMLicenseInfo> processResultSet(ResultSet rs) throws TklmDataStoreException {
        String methodName = "processResultSet(rs)";
        debug.entry("klmstoreapi", LicenseMetaDataSearch.CLASS_NAME, methodName);

        KLMLicenseInfo klmLicense = null;
        Collection<KLMLicenseInfo> klmLicenses = new ArrayList<KLMLicenseInfo>();
        try {
            while (rs.next()) {
                klmLicense = new KLMLicenseInfo();
                // Columns are looked up by name, so a select list without one of them leaves that
                // field at its default.
                Set<String> colNameSet = Utils.getColumnNameSet(rs);
                if (colNameSet.contains(LicenseEntity.COLUMN_COUNT)) {
                    klmLicense.setNumberOfLicenses(rs.getInt(LicenseEntity.COLUMN_COUNT));
                }
                if (colNameSet.contains(LicenseEntity.COLUMN_CREATIONDATE)) {
                    klmLicense.setCreationTime(rs.getTimestamp(LicenseEntity.COLUMN_CREATIONDATE));
                }
                if (colNameSet.contains(LicenseEntity.COLUMN_DEVICETYPE)) {
                    klmLicense.setDeviceGroupInt(rs.getInt(LicenseEntity.COLUMN_DEVICETYPE));
                }

                // get device group name
                DeviceTypeEntity devTypeEntity = DeviceTypeEntity.getInstance();
                // Each row issues its own device type lookup and device search, so the cost grows
                // with the number of license rows.
                KLMDeviceType type = devTypeEntity.lookup(klmLicense.getDeviceGroupInt());
                
                // get number of devices in device group
                DeviceMetaDataEntity devSearch = DeviceMetaDataEntity.getInstance();
                KLMDevice klmDev = new KLMDevice();
                klmDev.setOrigDeviceType(klmLicense.getDeviceGroupInt());
                Collection<KLMDevice> devices = devSearch.searchByTemplate(klmDev, null);
                if (devices != null && !devices.isEmpty()) {
                	klmLicense.setNumberOfDevices(devices.size());
                }
                // The group name is set after the device count, from the type resolved for this
                // row's group id.
                klmLicense.setDeviceGroupName(type.getName());

                klmLicenses.add(klmLicense);
            }
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            }
        }
        // Rows added before an SQL error stay in the returned collection if the handler does not
        // throw.
        debug.exit("klmstoreapi", LicenseMetaDataSearch.CLASS_NAME, methodName, klmLicenses);
        return klmLicenses;
    }
    
    /**
     * Maps the current row only; the caller must already have advanced rs with next(), and this
     * method neither moves nor closes it.
     */
    private KLMLicenseInfo processRow(ResultSet rs) throws TklmDataStoreException, SQLException {
        String methodName = "processRow(ResultSet)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        KLMLicenseInfo klmLicense = new KLMLicenseInfo();
        Set<String> colNameSet = Utils.getColumnNameSet(rs);
        try {
            if (colNameSet.contains(LicenseEntity.COLUMN_COUNT)) {
                klmLicense.setNumberOfLicenses(rs.getInt(LicenseEntity.COLUMN_COUNT));
            }
            if (colNameSet.contains(LicenseEntity.COLUMN_CREATIONDATE)) {
                klmLicense.setCreationTime(rs.getTimestamp(LicenseEntity.COLUMN_CREATIONDATE));
            }
            if (colNameSet.contains(LicenseEntity.COLUMN_DEVICETYPE)) {
                klmLicense.setDeviceGroupInt(rs.getInt(LicenseEntity.COLUMN_DEVICETYPE));
            }
        } catch (SQLException sqle) {
            // An SQL error while reading a column goes to the shared handler, so fields not yet
            // read keep their defaults.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, klmLicense.toString());
        return klmLicense;
    }

}
