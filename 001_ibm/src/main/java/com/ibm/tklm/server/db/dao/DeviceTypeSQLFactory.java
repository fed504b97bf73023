package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a factory object that creates device type filter strings
 * to be appended to a SQL select statement.
 *
 */
public class DeviceTypeSQLFactory {

    private static final String CLASS_NAME = DeviceTypeSQLFactory.class
        .getName();

    private final KMSDebug debug = KMSDebug.getDebug();

    // singleton object. 
    private static DeviceTypeSQLFactory factory = null;

    /**
     * Never read or written after construction.
     */
    private Map<String, String> searchSqlMap = null;

    private DeviceTypeSQLFactory() {
        searchSqlMap = new HashMap<String, String>() ;
    }

    /**
     * Gets singleton object.
     * @return DeviceTypeSQLFactory object
     */
    public static DeviceTypeSQLFactory getInstance() {
        if (factory == null) {
            factory = new DeviceTypeSQLFactory();
        }
        return factory;
    }

     /**
     * Helper method that returns a filter string on the NAME column based on a set of device type names.
     * If the table name alias is not provided then the bare column name is used.
     *
     * If the tableNameAlias is provided then it will be used to qualify the column name.
     *
     * @param deviceTypeNames an array of device type names which will be applied as part of an IN (...) filter clause
     * @param tableNameAlias optional table name alias
     * @return filter clause with an optional table name alias prepended to the column name, or a single space if no names are given.
     */
    public String getDeviceTypeFilter(String[] deviceTypeNames, String tableNameAlias) {
        StringBuffer deviceTypeSQLBuff = new StringBuffer();
        // Only the first element is checked for null; later null names are passed on to SqlOr.
        if (deviceTypeNames == null || deviceTypeNames.length <= 0
                || deviceTypeNames[0] == null) {
            // A single space is returned so callers can always append the result to a WHERE
            // clause.
            deviceTypeSQLBuff.append(" ");
        } else {
            String colId = null;

            if (tableNameAlias != null && tableNameAlias.trim().length() > 0) {
                colId = tableNameAlias + "." + "NAME";
            } else {
                colId = "NAME";
            }

            // The result starts with AND, so the caller's SQL must already have a WHERE condition.
            // For example, alias "d" and names {"a","b"} give " AND d.NAME IN (...) ", with the
            // list built by SqlOr.
            final String sqlFilter = " AND " + colId + " IN ("
                    + SQLFactoryUtil.SqlOr(deviceTypeNames, true) + ") ";

            deviceTypeSQLBuff = deviceTypeSQLBuff.append(sqlFilter);
        }
        return deviceTypeSQLBuff.toString();
    }

    /**
     * Helper method that returns a filter string based on a set of device type ids.
     * You must supply a column name for the filter.
     *
     * @param deviceTypeIds an array of device type IDs which will be applied as part of an IN (...) filter clause
     * @param tableNameAlias optional table name alias
     * @param columnName - the name of the column you want to filter by
     * @return filter clause with an optional table name alias prepended to the column name, or a single space if no ids are given.
     */
    public String getDeviceTypeFilter(int[] deviceTypeIds, String tableNameAlias, String columnName) {
        StringBuffer deviceTypeSQLBuff = new StringBuffer();
        if (deviceTypeIds == null || deviceTypeIds.length <= 0
                || deviceTypeIds[0] < 0) {
            deviceTypeSQLBuff.append(" ");
        } else {
            String colId = null;

            if (tableNameAlias != null && tableNameAlias.trim().length() > 0) {
                colId = tableNameAlias + "." + columnName;
            } else {
                // The column name is inserted into the SQL as given, with no check that it is a
                // real column.
                colId = columnName;
            }

            final String sqlFilter = " AND " + colId + " IN ("
                    + SQLFactoryUtil.SqlOr(deviceTypeIds) + ") ";

            deviceTypeSQLBuff = deviceTypeSQLBuff.append(sqlFilter);
        }
        return deviceTypeSQLBuff.toString();
    }
}
