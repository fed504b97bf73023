/*
 * Runs SELECT queries over JDBC and returns each query's open ResultSet to the caller, who must
 * close it and its statement. Most methods get their SQL text from SearchSQLFactory, add clauses
 * from FilterSQLFactory, DeviceTypeSQLFactory or inline fragments, then prepare it through Utils
 * with any NamedParameters bound. The short overloads only fill in defaults and delegate to fuller
 * ones. The paged variants wrap the finished query in a ROWNUMBER/FETCH FIRST outer select and can
 * first fill a CountHolder through getRecordCount. Filter maps passed in are changed: keys given
 * special SQL are removed before the rest go to the generic AND filter.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.DeviceTypeSQLFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Keeps no per-query state; the only instance field is the debug tracer, so one instance can serve
 * successive calls.
 */
public class Search {

    /**
     * Passed to every debug entry, exit and trace call so those log lines name this class.
     */
    private static final String CLASS_NAME = Search.class.getName();

    /**
     * Accepts one or more comma-separated column names, each starting with a letter or underscore
     * and made of letters, digits, underscores or dots, each optionally followed by ASC or DESC in
     * any case. For example "NAME desc, t.UUID" matches, while "NAME; X" or "NAME)" does not.
     */
    private static final Pattern SORT_CLAUSE =
        Pattern.compile("\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:ASC|DESC))?\\s*"
                + "(,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:ASC|DESC))?\\s*)*");

    /**
     * Guards every ORDER BY in this class: the sort text is concatenated straight into SQL, so
     * only text matching SORT_CLAUSE in full is used. A null, or a value with no column name,
     * returns false and the query is left unsorted.
     */
    private static boolean isSortClause(String sortCol) {
        return sortCol != null && SORT_CLAUSE.matcher(sortCol).matches();
    }

    /**
     * Tracer used for the entry, exit and trace records written by the query methods.
     */
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Looks up the rows of the specified table whose named column matches the given value.
     * 
     * @param tableName
     *            The table needing lookup
     * @param tableNameSuffix
     *            An optional suffix needed to get the table name
     * @param nameParameterName
     *            The name of the column to match
     * @param nameParamValue
     *            The name of the entity to lookup
     * @return The rows matching the given value (if any.)
     * @throws TklmDataStoreException
     *             If a SQLException occurs during the operation.
     */
    public ResultSet searchByName(
        String tableName,
        String tableNameSuffix,
        String nameParameterName,
        String nameParamValue) throws TklmDataStoreException {
        String methodName = "searchByName(tableName, tableNameSuffix, nameParameterName, nameParamValue)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName,
                tableNameSuffix, nameParameterName, nameParamValue });

        // Wraps the single column/value pair as a bound parameter, so the value never enters the
        // SQL text and the match is whatever the AND-filter SQL generates for that one column.
        NamedParameters params = new NamedParameters();
        params.addParam(nameParameterName, nameParamValue);

        // Goes through the three-argument AND filter, which passes null device type ids and column
        // name on to the five-argument overload.
        ResultSet rs = this.searchByANDFilter(tableName, tableNameSuffix, params);

        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * Looks up the specified row of the specified table.
     * 
     * @param tableName
     *            The table needing lookup
     * @param tableNameSuffix
     *            An optional suffix needed to get the table name
     * @param uuidParameterName
     *            The name of the uuid column as used in the query / db
     * @param uuidParameterValue
     *            The uuid of the entity to lookup
     * @return One row matching the unique UUID field (if any.)
     * @throws TklmDataStoreException
     *             If a SQLException occurs during the operation.
     */
    public ResultSet lookup(
        String tableName,
        String tableNameSuffix,
        String uuidParameterName,
        String uuidParameterValue) throws TklmDataStoreException {
        String methodName = "lookup(tableName, tableNameSuffix, uuidParameterName, uuidParameterValue)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName,
                tableNameSuffix, uuidParameterName, uuidParameterValue });

        // Same path as searchByName; the result holds at most one row only if the named column is
        // unique in the table.
        NamedParameters params = new NamedParameters();
        params.addParam(uuidParameterName, uuidParameterValue);

        ResultSet rs = this.searchByANDFilter(tableName, tableNameSuffix, params);

        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * SELECTs a row in the specified table using a select for update.
     * 
     * @param tableName
     *            The table needing lookup
     * @param tableNameSuffix
     *            An optional suffix needed to get the table name
     * @param uuid
     *            The uuid of the entity to lookup
     * @return One row matching the unique UUID field (if any.)
     * @throws TklmDataStoreException
     *             If a SQLException occurs during the operation.
     */
    public ResultSet lookupForUpdate(
        String tableName,
        String tableNameSuffix,
        String uuid) throws TklmDataStoreException {
        // A null column set is passed on, which the fuller overload's Javadoc treats as selecting
        // all columns.
        return lookupForUpdate(tableName, tableNameSuffix, uuid, null);
    }

    /**
     * SELECTs a row in the specified table using a select for update.
     * 
     * @param tableName
     *            The table needing lookup
     * @param tableNameSuffix
     *            An optional suffix needed to get the table name
     * @param uuid
     *            The uuid of the entity to lookup
     * @param selectColumns
     *            The set of column names to retrive. null retrieve all
     * @return One row matching the unique UUID field (if any.)
     * @throws TklmDataStoreException
     *             If a SQLException occurs during the operation.
     */
    public ResultSet lookupForUpdate(
        String tableName,
        String tableNameSuffix,
        String uuid,
        Set<String> selectColumns) throws TklmDataStoreException {
        String methodName = "lookupForUpdate(tableName, tableNameSuffix, uuid)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName,
                tableNameSuffix, uuid });

        NamedParameters params = new NamedParameters();
        // The parameter key is fixed to "UUID", so the SQL from generateSQLForSelectForUpdate must
        // refer to the uuid under that name for binding to succeed.
        params.addParam("UUID", uuid);

        String sql =
            SearchSQLFactory.getInstance().generateSQLForSelectForUpdate(tableName, tableNameSuffix,
                selectColumns);
        PreparedStatement prepSt = null;
        ResultSet rs = null;
        // The statement is left open on success because the returned ResultSet depends on it; the
        // caller must close both.
        try {
            prepSt = Utils.createPreparedStatement(sql, params);
            rs = prepSt.executeQuery();
        } catch (SQLException sqlException) {
            // On failure the statement is closed here since no ResultSet will carry it back; if
            // the handler returns instead of throwing, the method returns the still-null rs.
            Utils.defaultSqlExceptionHandler(Insert.class.getName(), methodName, sqlException);
            if (prepSt != null) {
                try {
                    prepSt.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(Insert.class.getName(), methodName,
                        sql1Exception);
                }
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * Returns all the rows in the specified table.
     * 
     * @param tableName
     *            The table needing lookup
     * @param tableNameSuffix
     *            An optional suffix needed to get the table name
     * @return All rows in the table. Unless a where clause is applied (not a feature of this method), this may be a big list. This
     *         is not applicable for tables that can have large amount of records such as KEY and DEVICES. This should be used only
     *         for CONFIG table.
     * @throws TklmDataStoreException
     *             If a SQLException occurs during the operation.
     */
    public ResultSet searchAll(
        String tableName,
        String tableNameSuffix) throws TklmDataStoreException {
        String methodName = "searchAll(tableName, tableNameSuffix)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName,
                tableNameSuffix });

        // No parameters are bound, so the generated SQL must contain no placeholders.
        String sql = SearchSQLFactory.getInstance().generateSearchAllSQL(tableName, tableNameSuffix);
        PreparedStatement prepSt = null;
        ResultSet rs = null;

        try {
            prepSt = Utils.createPreparedStatement(sql);
            rs = prepSt.executeQuery();
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchAll", sqlException);
            if (prepSt != null) {
                try {
                    prepSt.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchAll()",
                        sql1Exception);
                }
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * Paged listing for the REST layer. Unlike the page-number overload, offset and count are raw
     * row bounds: rows after offset up to row count are returned. filters must not be null and is
     * modified, and type picks the WHERE clause: "derived" lists non-default device types, any
     * other value builds family exclusion and role restrictions from excludedFamilies and
     * permissions.
     */
    public ResultSet searchAll(
        String tableName,
        String tableNameSuffix,
        int offset,
        int count,
        String sortCol,
        Map<String, String> filters,
        boolean needCount,
        CountHolder cntHolder,
        String type,
        Collection excludedFamilies,
        Collection permissions) throws TklmDataStoreException {
        String methodName = "searchAllForGUIREST";
        // Example: offset 20 and count 30 give FETCH FIRST 30 ROWS and ROW_NUM > 20, which returns
        // rows 21 to 30.
        int startRowNum = offset;
        int endRowNum = count;
        String sql =
            SearchSQLFactory.getInstance().generateSearchAllSQL(tableName, tableNameSuffix);

        // The "derived" branch lists device types whose BASE_FAMILY_ID is positive and whose NAME
        // is not one of the six default type names, and adds two computed columns for display and
        // filtering.
        if (type != null && type.equals("derived")) {
            // Quoted, comma-separated list of the six default device type names, reused both to
            // exclude them from the listing and to restrict the device_family subquery to default
            // types.
            String comSepBaseDevType =
                "'"
                        + KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName()
                        + "','"
                        + KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName()
                        + "','"
                        + KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName()
                        + "','"
                        + KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()
                        + "','"
                        + KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()
                        + "','"
                        + KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName() + "'";
            if (sql != null && !sql.trim().isEmpty()) {
                // Only takes effect when the generated select list contains ",NAME," exactly. It
                // adds NAME again as device_type and a DECODE that maps each BaseDeviceFamily
                // ordinal to its default type name as device_family; for example a row whose
                // BASE_FAMILY_ID equals BaseDeviceFamily.LTO.ordinal() gets the LTO default name.
                sql =
                    sql.replace(
                        ",NAME,",
                        ",NAME,NAME"
                                + " device_type,"
                                + "DECODE( BASE_FAMILY_ID "
                                + ","
                                + KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()
                                + ",'"
                                + KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName()
                                + "',"
                                + KLMDeviceType.BaseDeviceFamily.LTO.ordinal()
                                + ",'"
                                + KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName()
                                + "',"
                                + KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()
                                + ",'"
                                + KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName()
                                + "',"
                                + KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()
                                + ",'"
                                + KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()
                                + "',"
                                + KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()
                                + ",'"
                                + KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()
                                + "',"
                                + KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()
                                + ",'"
                                + KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName()
                                + "' ) "
                                + "device_family"
                                + ",");

                // Opens the WHERE clause for this branch; the later device_type, device_family and
                // generic filters are all appended with AND after it.
                sql = sql + " WHERE BASE_FAMILY_ID > 0 AND NAME NOT IN ( " + comSepBaseDevType
                        + " )";
            }

            // filters must not be null here. The key is removed once used so the generic AND
            // filter at the end does not add a second condition on a column that the base query
            // does not have.
            String valDeviceType = filters.get("device_type");

            if (sql != null && !sql.trim().isEmpty() && valDeviceType != null
                    && !valDeviceType.trim().isEmpty()) {
                // Doubling each single quote keeps the value one SQL string literal inside the
                // LIKE; % and _ in the value still act as LIKE wildcards.
                sql = sql + " AND ( " + "NAME like '" + valDeviceType.replace("'", "''") + "' )";
                filters.remove("device_type");
            }

            String valDeviceFamily = filters.get("device_family");

            if (sql != null && !sql.trim().isEmpty() && valDeviceFamily != null
                    && !valDeviceFamily.trim().isEmpty()) {
                // Keeps rows whose BASE_FAMILY_ID equals that of any default device type whose
                // NAME matches the value; for example a value of "X%" selects the families of
                // default types named like 'X%'.
                sql =
                    sql
                            + " AND ( "
                            + "BASE_FAMILY_ID IN ( select BASE_FAMILY_ID from KMT_DEVICE_TYPE where NAME like '"
                            + valDeviceFamily.replace("'", "''") + "'" + " AND " + "NAME" + " IN ("
                            + comSepBaseDevType + " )" + " ) )";
                filters.remove("device_family");
            }

        } else {

            // For any type other than "derived", the query is restricted to families not in
            // excludedFamilies and, when any role names are collected, to those ROLE_NAME values.
            String tempSql = "";

            // to get the excluded families

            Iterator itr = excludedFamilies.iterator();

            // Builds the exclusion list item by item; for excludedFamilies [1, 3] the loop gives "
            // WHERE BASE_FAMILY_ID NOT IN (1 , 3 , " before the trailing separator is cut.
            tempSql = " WHERE BASE_FAMILY_ID NOT IN (";

            while (itr.hasNext()) {
                // Each element must be an Integer; any other type fails the cast with a
                // ClassCastException.
                Integer familyIdToBeExcluded = (Integer) itr.next();
                tempSql = tempSql + familyIdToBeExcluded + " , ";
            }

            // Cutting two characters removes the final ", ", so the [1, 3] example becomes " WHERE
            // BASE_FAMILY_ID NOT IN (1 , 3  ) " once the closing parenthesis is added.
            tempSql = tempSql.substring(0, tempSql.length() - 2); // removing last comma
            tempSql = tempSql + " ) ";

            // to get the applicable roles based on type

            String roles = "";
            // permissions must not be null here, because its iterator is taken directly, unlike in
            // the has*Permission helpers, which accept null.
            Iterator itr1 = permissions.iterator();
            while (itr1.hasNext()) {
                KLMPermission perm = (KLMPermission) itr1.next();
                KLMDeviceType devType = perm.getDeviceType();

                if (type != null) {
                    // The permission checks look at the whole collection, not at the current
                    // entry, so once any permission passes, every entry with a device type adds
                    // its name. The same name can be added more than once, which only repeats a
                    // value in the IN list.
                    if (type.equals("admin") || type.equals("rollover")) {

                        if ((hasSecurityOfficerPermission(permissions) || hasViewPermission(permissions))
                                && devType != null) {

                            // A device type named "3592" is listed under the role name 'TS3592';
                            // every other name is quoted as it stands.
                            if (devType.getName().equals("3592")) {
                                roles = roles + "'" + "TS3592" + "'" + " , ";
                            } else {
                                roles = roles + "'" + devType.getName() + "'" + " , ";
                            }
                        }
                    } else if (type.equals("step")) {
                        // "step" needs a security officer permission, or a single permission with
                        // both the view bit and an update bit; hasUpdatePermission already
                        // requires the view bit on that same permission.
                        if (hasSecurityOfficerPermission(permissions)
                                || (hasViewPermission(permissions) && hasUpdatePermission(permissions))) {
                            if (devType != null) {

                                if (devType.getName().equals("3592")) {
                                    roles = roles + "'" + "TS3592" + "'" + " , ";
                                } else {
                                    roles = roles + "'" + devType.getName() + "'" + " , ";
                                }
                            }
                        }
                    }
                }

            }
            // An empty roles string means no permission added a name, for example when type is
            // null or is not one of the three handled values, and then no ROLE_NAME restriction is
            // added.
            if (roles != null && !roles.isEmpty()) {
                // Removes the trailing ", " left by the loop, so "'A' , 'B' , " becomes "'A' , 'B'
                // ".
                roles = roles.substring(0, roles.length() - 2); // removing last comma

                if (tempSql != null || !tempSql.isEmpty()) {
                    tempSql = tempSql + " AND ROLE_NAME IN ( ";
                    tempSql = tempSql + roles;
                    tempSql = tempSql + " ) ";
                }
            }

            sql = sql + tempSql;

        }

        // Any remaining filter keys, including those not consumed by the derived branch, are
        // turned into AND conditions by FilterSQLFactory and appended after the WHERE clause.
        if (!filters.isEmpty()) {
            String filterSQL = FilterSQLFactory.getInstance().generateANDFilter(filters, true);
            sql = sql + filterSQL;
        }

        // Counting happens before ORDER BY and paging are added, so the count covers every
        // matching row, not just the page. Null parameters make getRecordCount use a plain
        // Statement.
        if (needCount) {
            getRecordCount(sql, cntHolder, null);
        }

        // A sort string that fails isSortClause is dropped silently and the page comes back
        // unsorted.
        if (isSortClause(sortCol)) {
            sql = sql + " ORDER BY " + sortCol;
        }

        // The inner query is cut at endRowNum rows, each row is numbered, and the outer select
        // keeps rows numbered above startRowNum. ROWNUMBER() OVER() has no ordering of its own, so
        // the page follows the inner ORDER BY only as far as the database keeps that order.
        String pagingSQL =
            "SELECT * FROM ("
                    + "SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
                    + sql
                    + "  "
                    + "FETCH FIRST "
                    + String.valueOf(endRowNum)
                    + " ROWS ONLY) AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
                    + String.valueOf(startRowNum);

        PreparedStatement prepSt = null;
        ResultSet rs = null;

        try {
            prepSt = Utils.createPreparedStatement(pagingSQL);
            // The statement stays open for the returned ResultSet; the caller must close both.
            rs = prepSt.executeQuery();
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchAll", sqlException);
            if (prepSt != null) {
                try {
                    prepSt.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchAll()",
                        sql1Exception);
                }
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * Returns true as soon as any permission's action has bit value 1 set; a null or empty
     * collection gives false. Example: actions {2, 3} give true because 3 has that bit, {2, 4}
     * give false.
     */
    private boolean hasViewPermission(Collection permissions) {
        if (permissions != null) {

            Iterator itr = permissions.iterator();
            while (itr.hasNext()) {
                KLMPermission perm = (KLMPermission) itr.next();
                KLMDeviceType devType = perm.getDeviceType();
                int act = perm.getAction();

                boolean allowView = ((act & 1) == 1);
                if (allowView) return true;
            }
        }
        return false;
    }

    /**
     * Unlike the other two checks this is an exact comparison, so only an action equal to
     * ACTION_SECURITY_OFFICER counts, not one that merely includes its bits.
     */
    private boolean hasSecurityOfficerPermission(Collection permissions) {
        if (permissions != null) {
            Iterator itr = permissions.iterator();
            while (itr.hasNext()) {
                KLMPermission perm = (KLMPermission) itr.next();

                if (perm.getAction() == KLMPermission.ACTION_SECURITY_OFFICER) return true;
            }
        }
        return false;
    }

    /**
     * Both conditions must hold on the same permission: bit value 1 plus at least one of 2, 4 or
     * 8. Example: an action of 5 (1 and 4) gives true, but separate permissions with actions 1 and
     * 2 give false.
     */
    private boolean hasUpdatePermission(Collection permissions) {
        if (permissions != null) {

            Iterator itr = permissions.iterator();
            while (itr.hasNext()) {
                KLMPermission perm = (KLMPermission) itr.next();
                KLMDeviceType devType = perm.getDeviceType();
                int act = perm.getAction();

                boolean allowView = ((act & 1) == 1);
                boolean allowUpdate = ((act & 2) == 2) || ((act & 4) == 4) || ((act & 8) == 8);
                if (allowView && allowUpdate) return true;
            }
        }
        return false;
    }

    public ResultSet searchByANDFilter(
        String tableName,
        String tableNameSuffix,
        NamedParameters filterParams) throws TklmDataStoreException {
        // Passing null device type ids and column name leaves the device type filter to whatever
        // DeviceTypeSQLFactory returns for nulls.
        return searchByANDFilter(tableName, tableNameSuffix, filterParams, null, null);
    }

    public ResultSet searchByANDFilter(
        String tableName,
        String tableNameSuffix,
        NamedParameters filterParams,
        int offset,
        int count) throws TklmDataStoreException {
        // Delegates to the page-number overload, so here offset is a one-based page number and
        // count a page size.
        return searchByANDFilter(tableName, tableNameSuffix, filterParams, null, null, offset,
            count);
    }

    public ResultSet searchByANDFilter(
        String tableName,
        String tableNameSuffix,
        NamedParameters filterParams,
        int offset,
        int count,
        String sortCol,
        Map<String, String> filters,
        boolean needCount,
        CountHolder cntHolder) throws TklmDataStoreException {
        // Delegates to the Map-filter overload, where offset and count are raw row bounds rather
        // than a page number and size.
        return searchByANDFilter(tableName, tableNameSuffix, filterParams, null, null, offset,
            count, sortCol, filters, needCount, cntHolder);
    }

    /**
     * Search by ANDing the provided filter parameters.
     * 
     * @param tableName
     *            The table to search.
     * @param filterParams
     *            A list of filters that will be ANDed to find the needed row(s).
     * @return
     * @throws TklmDataStoreException
     *             If any SQLException of issue occurs during the operation.
     */
    public ResultSet searchByANDFilter(
        String tableName,
        String tableNameSuffix,
        NamedParameters filterParams,
        int[] deviceTypeIds,
        String deviceTypeIdColumnName) throws TklmDataStoreException {
        String methodName = "searchByANDFilter(tableName, tableNameSuffix, filterParams)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName,
                tableNameSuffix, filterParams });

        // The generated SQL uses placeholders for filterParams, so the same NamedParameters must
        // be bound when the statement is prepared.
        String sql =
            SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix,
                filterParams);
        // Makes sure a WHERE exists so the device type fragment appended next can start with AND;
        // " 1=1 " matches every row and changes nothing. The check looks for " WHERE " with
        // surrounding spaces.
        if (!sql.contains(" WHERE ")) {
            sql = sql + " WHERE 1=1 ";
        }
        sql +=
            DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeIds, null,
                deviceTypeIdColumnName);
        PreparedStatement prepSt = null;
        ResultSet rs = null;

        try {
            // Binding uses the same filterParams that produced the placeholders, keeping names and
            // positions in step.
            prepSt = Utils.createPreparedStatement(sql, filterParams);
            rs = prepSt.executeQuery();
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                sqlException);
            if (prepSt != null) {
                try {
                    prepSt.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                        sql1Exception);
                }
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * Search by ANDing the provided filter parameters with offset and count parameters.
     * 
     * @param tableName
     *            The table to search.
     * @param filterParams
     *            A list of filters that will be ANDed to find the needed row(s).
     * @param offset
     *            The one based page number to retrieve.
     * @param count
     *            The number of rows per page.
     * @return
     * @throws TklmDataStoreException
     *             If any SQLException of issue occurs during the operation.
     */
    public ResultSet searchByANDFilter(
        String tableName,
        String tableNameSuffix,
        NamedParameters filterParams,
        int[] deviceTypeIds,
        String deviceTypeIdColumnName,
        int offset,
        int count) throws TklmDataStoreException {
        String methodName = "searchByANDFilter(tableName, tableNameSuffix, filterParams)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName,
                tableNameSuffix, filterParams });

        // The page is one-based: offset 3 with count 10 gives startRowNum 20 and endRowNum 30, so
        // rows 21 to 30 come back. An offset of 0 would give a negative start and return the first
        // count rows.
        int startRowNum = (offset - 1) * count;
        int endRowNum = offset * count;
        String sql =
            SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix,
                filterParams);

        if (!sql.contains(" WHERE ")) {
            // KMT_DEVICE_TYPE rows are limited to positive BASE_FAMILY_ID only when the generated
            // SQL has no WHERE yet; when filterParams already produced a WHERE, this condition is
            // not added.
            if (tableName.equals("KMT_DEVICE_TYPE")) {
                sql = sql + " WHERE BASE_FAMILY_ID > 0";
            } else {
                sql = sql + " WHERE 1=1 ";
            }
        }

        sql +=
            DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeIds, null,
                deviceTypeIdColumnName);

        // Same ROWNUMBER/FETCH FIRST wrapping as the other paged queries, here with bounds derived
        // from the page number.
        String pagingSQL =
            "SELECT * FROM ("
                    + "SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
                    + sql
                    + "  "
                    + "FETCH FIRST "
                    + String.valueOf(endRowNum)
                    + " ROWS ONLY) AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
                    + String.valueOf(startRowNum);

        PreparedStatement prepSt = null;
        ResultSet rs = null;

        try {
            // Logs the full paged SQL so the exact text sent to the database can be checked in the
            // trace.
            debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + pagingSQL);
            prepSt = Utils.createPreparedStatement(pagingSQL, filterParams);
            rs = prepSt.executeQuery();
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                sqlException);
            if (prepSt != null) {
                try {
                    prepSt.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                        sql1Exception);
                }
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    // added for pagination
    public ResultSet searchByANDFilter(
        String tableName,
        String tableNameSuffix,
        NamedParameters filterParams,
        int[] deviceTypeIds,
        String deviceTypeIdColumnName,
        int offset,
        int count,
        String sortCol,
        Map filters,
        boolean needCount,
        CountHolder cntHolder) throws TklmDataStoreException {
        // Paged search with raw bounds that also handles a SYMALIAS filter specially before
        // passing the other Map entries to the generic AND filter. filters must not be null and is
        // modified.
        String methodName =
            "searchByANDFilter(tableName, tableNameSuffix, filterParams,  deviceTypeIds, deviceTypeIdColumnName, offset , count, sortCol, filters )";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName,
                tableNameSuffix, filterParams, deviceTypeIds, deviceTypeIdColumnName, offset, count,
                sortCol, filters });

        // As in the REST searchAll, offset is the number of rows to skip and count the last row
        // number to return, not a page size.
        int startRowNum = offset;
        int endRowNum = count;
        String sql =
            SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix,
                filterParams);

        if (!sql.contains(" WHERE ")) {
            if (tableName.equals("KMT_DEVICE_TYPE")) {
                sql = sql + " WHERE BASE_FAMILY_ID > 0";
            } else {
                sql = sql + " WHERE 1=1 ";
            }
        }

        sql +=
            DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeIds, null,
                deviceTypeIdColumnName);

        // Collects the SYMALIAS condition, if any, before it is appended to sql.
        String tempSql = "";

        if (!filters.isEmpty()) {

            // The SYMALIAS value is read as a String and must be at least two characters long,
            // because its first and last characters are stripped next.
            if (filters.containsKey("SYMALIAS")) {
                String value = (String) filters.get("SYMALIAS");
                // Strips the first and last characters, for example "%DEF%" becomes "DEF", to test
                // whether the pattern's core is part of "SYSTEM_DEFAULT".
                String newVal = value.substring(1, value.length() - 1);
                // For "%DEF%" the core is found in "SYSTEM_DEFAULT", so the condition also accepts
                // rows whose SYMALIAS is NULL; a value like "%abc%" takes the plain LIKE path
                // below.
                if ("SYSTEM_DEFAULT".contains(newVal)) {

                    if (value.toString().contains("%")) {
                        tempSql = tempSql + " AND ( " + "SYMALIAS" + "  LIKE ";
                        tempSql = tempSql + " '" + value.replace("'", "''") + "'";
                    // When the alias matches part of "SYSTEM_DEFAULT", rows with no alias are also
                    // returned. This OR closes the parenthesis opened above.
                    tempSql =
                        tempSql + " OR " + "SYMALIAS" + " IS NULL)";
                    }
                    sql = sql + tempSql;
                } else {
                    // Without a % in the value no SYMALIAS condition is added at all, on either
                    // path.
                    if (value.toString().contains("%")) {
                        tempSql = tempSql + " AND " + "SYMALIAS" + "  LIKE ";
                        tempSql = tempSql + " '" + value.replace("'", "''") + "'";
                    }
                    sql = sql + tempSql;
                }
                // The key is removed in every case so the generic filter below never adds its own
                // SYMALIAS condition.
                filters.remove("SYMALIAS");
            }

            // FilterSQLFactory sees only the keys left after SYMALIAS is removed; its text is
            // appended only when not empty.
            String filterSQL = FilterSQLFactory.getInstance().generateANDFilter(filters, true);

            if (filterSQL != null && !filterSQL.isEmpty()) {
                sql = sql + filterSQL;
            }
        }

        // filterParams is passed so getRecordCount prepares and binds the same placeholders the
        // main query uses.
        if (needCount) {
            getRecordCount(sql, cntHolder, filterParams);
        }

        // Sorting is added after the count so the count query carries no ORDER BY.
        if (isSortClause(sortCol)) {
            sql = sql + " ORDER BY " + sortCol;
        }

        String pagingSQL =
            "SELECT * FROM ("
                    + "SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
                    + sql
                    + "  "
                    + "FETCH FIRST "
                    + String.valueOf(endRowNum)
                    + " ROWS ONLY) AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
                    + String.valueOf(startRowNum);

        PreparedStatement prepSt = null;
        ResultSet rs = null;

        try {
            // Traces the complete paged statement before it is prepared.
            debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + pagingSQL);
            prepSt = Utils.createPreparedStatement(pagingSQL, filterParams);
            rs = prepSt.executeQuery();
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                sqlException);
            if (prepSt != null) {
                try {
                    prepSt.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                        sql1Exception);
                }
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * Device-listing variant of the raw-bounds paged search: it adds a device type name column and
     * handles the DEVICETYPE, deviceSerialOrText and machineIdOrText filter keys with their own
     * SQL before the generic AND filter. filters must not be null and is modified.
     */
    public ResultSet searchByANDFilter(
        String tableName,
        String tableNameSuffix,
        NamedParameters filterParams,
        int[] deviceTypeIds,
        String deviceTypeIdColumnName,
        int offset,
        int count,
        String sortCol,
        Map filters,
        boolean needCount,
        CountHolder cntHolder,
        boolean caller) throws TklmDataStoreException {
        String methodName =
            "searchByANDFilter(tableName, tableNameSuffix, filterParams,  deviceTypeIds, deviceTypeIdColumnName, offset , count, sortCol, filters )";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName,
                tableNameSuffix, filterParams, deviceTypeIds, deviceTypeIdColumnName, offset, count,
                sortCol, filters });

        int startRowNum = offset;
        int endRowNum = count;
        // The select list is then rewritten below; the extra deviceTypeName column appears only
        // when the generated SQL contains ",DEVICETYPE," exactly, and DEVICETYPE sorts depend on
        // that column.
        String sql =
            SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix,
                filterParams);

        // adds the device type name as an extra column for sorting
        sql =
            sql.replace(
                ",DEVICETYPE,",
                ",DEVICETYPE,"
                        + " (select kdt.name from kmt_device_type kdt "
                        + " where kdt.uuid=devicetype ) deviceTypeName,");

        if (!sql.contains(" WHERE ")) {
            if (tableName.equals("KMT_DEVICE_TYPE")) {
                sql = sql + " WHERE BASE_FAMILY_ID > 0";
            } else {
                sql = sql + " WHERE 1=1 ";
            }
        }

        sql +=
            DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeIds, null,
                deviceTypeIdColumnName);

        // Matches devices by the name of their device type through a subquery on kmt_device_type,
        // instead of comparing the DEVICETYPE column itself; the key is removed so the generic
        // filter skips it.
        String deviceType = (String) filters.get("DEVICETYPE");
        if (sql != null && !sql.trim().isEmpty() && deviceType != null
                && !deviceType.trim().isEmpty()) {
            filters.remove("DEVICETYPE");
            sql =
                sql
                        + " AND "
                        + " deviceType in (select kdt.uuid from kmt_device_type kdt where kdt.name like '"
                        + deviceType.replace("'", "''") + "' ) ";
        }

        String deviceSerialOrText =
            (String) filters.get("deviceSerialOrText");
        // Expression that shows DEVICETEXT when it is non-null and not blank after trim, else
        // SERIALNO; it is used both for filtering and for sorting on deviceSerialOrText.
        String strdeviceSerialOrText =
            "( CASE WHEN ( DEVICETEXT is not null and trim(DEVICETEXT) != '' ) THEN DEVICETEXT else SERIALNO END )";
        // A present value is applied even when empty, giving LIKE ''; the key is removed from
        // filters either way.
        if (deviceSerialOrText != null) {
            filters.remove("deviceSerialOrText");
            sql =
                sql
                        + " AND "
                        + strdeviceSerialOrText
                        + " like  '"
                        + deviceSerialOrText.replace("'", "''")
                        + "'";
        }

        // Keeps devices linked through kmt_machine_device to a machine whose machinetext, or
        // machineid when that text is blank, matches the pattern.
        String machineIdOrText =
            (String) filters.get("machineIdOrText");
        if (machineIdOrText != null) {
            filters.remove("machineIdOrText");
            sql =
                sql
                        + " AND  uuid in ("
                        + "  select d.uuid from kmt_machine_device md, kmt_machine m, kmt_device d where "
                        + "md.machineid=m.uuid and md.deviceid = d.uuid and "
                        + "( case when (m.machinetext is not null and trim(m.machinetext)<>'') then m.machinetext else m.machineid end )"
                        + " like '" + machineIdOrText.replace("'", "''") + "' ) ";
        }

        // Only keys not consumed above reach FilterSQLFactory.
        if (!filters.isEmpty()) {
            String filterSQL = FilterSQLFactory.getInstance().generateANDFilter(filters, true);
            sql = sql + filterSQL;
        }

        // Counts over the filtered query before sorting and paging, binding filterParams as the
        // main query does.
        if (needCount) {
            getRecordCount(sql, cntHolder, filterParams);
        }

        if (isSortClause(sortCol)) {
            // Sort names that have no real column are rewritten: "deviceSerialOrText DESC" becomes
            // the CASE expression followed by DESC, and "DEVICETYPE ASC" becomes "deviceTypeName
            // ASC". replace changes every occurrence in the sort string.
            if (sortCol
                    .startsWith("deviceSerialOrText")) {
                sql =
                    sql
                            + " ORDER BY "
                            + sortCol.replace(
                                "deviceSerialOrText",
                                strdeviceSerialOrText);
            } else if (sortCol
                    .startsWith("DEVICETYPE")) {
                sql =
                    sql
                            + " ORDER BY "
                            + sortCol.replace(
                                "DEVICETYPE",
                                "deviceTypeName");
            } else {
                sql = sql + " ORDER BY " + sortCol;
            }
        }

        // Same raw-bounds paging as the other overloads: rows after offset up to row count.
        String pagingSQL =
            "SELECT * FROM ("
                    + "SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
                    + sql
                    + "  "
                    + "FETCH FIRST "
                    + String.valueOf(endRowNum)
                    + " ROWS ONLY) AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
                    + String.valueOf(startRowNum);

        PreparedStatement prepSt = null;
        ResultSet rs = null;

        try {
            debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + pagingSQL);
            prepSt = Utils.createPreparedStatement(pagingSQL, filterParams);
            rs = prepSt.executeQuery();
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                sqlException);
            if (prepSt != null) {
                try {
                    prepSt.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                        sql1Exception);
                }
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * Search by ANDing the provided filter parameters and ordering by the provided field list.
     * 
     * @param tableName
     *            The table to search.
     * @param filterParams
     *            A list of filters that will be ANDed to find the needed row(s).
     * @param orderByParams
     *            A list of fields in the table to be used to order the result set.
     * @param count
     *            The number of rows to retrieve from the result set.
     * @return
     * @throws TklmDataStoreException
     */
    public ResultSet searchByANDFilter(
        String tableName,
        String tableNameSuffix,
        NamedParameters filterParams,
        String[] orderByParams,
        int count) throws TklmDataStoreException {
        String methodName = "searchByANDFilter(tableName, tableNameSuffix, filterParams, count)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName,
                tableNameSuffix, filterParams });

        // The factory receives both the ordering and the row count, so limiting and sorting are
        // entirely up to generateSearchByAndFilter; no paging wrapper is added here.
        String sql =
            SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix,
                filterParams, orderByParams, count);

        PreparedStatement prepSt = null;
        ResultSet rs = null;

        try {
            // Binds filterParams to the placeholders the factory generated.
            prepSt = Utils.createPreparedStatement(sql, filterParams);
            rs = prepSt.executeQuery();
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                sqlException);
            if (prepSt != null) {
                try {
                    prepSt.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                        sql1Exception);
                }
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * Search by ANDing the provided filter parameters and ordering by the provided field list.
     * 
     * @param tableName
     *            The table to search.
     * @param filterParams
     *            A list of filters that will be ANDed to find the needed row(s).
     * @param orderByParams
     *            A list of fields in the table to be used to order the result set.
     * @param offset
     *            The zero based index of the row to start retrieving data from.
     * @param count
     *            The number of row to retrieve
     * @return
     * @throws TklmDataStoreException
     */
    public ResultSet searchByANDFilter(
        String tableName,
        String tableNameSuffix,
        NamedParameters filterParams,
        String[] orderByParams,
        int offset,
        int count,
        boolean needCount,
        CountHolder cntHolder) throws TklmDataStoreException {
        String methodName = "searchByANDFilter(tableName, tableNameSuffix, filterParams, count)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName,
                tableNameSuffix, filterParams });

        // count goes only into the factory's SQL; the wrapper below applies offset alone.
        String sql =
            SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix,
                filterParams, orderByParams, count);

        // The generated SQL must contain "ORDER", since indexOf returning -1 would make substring
        // throw; the cut is made at its first occurrence.
        if (needCount) {
            // counts on the query without its ORDER BY part
            int start = sql.indexOf("ORDER");
            String tempSQL = sql.substring(0, start);
            getRecordCount(tempSQL, cntHolder, filterParams);
        }

        int endRowNum = count;
        int startRowNum = offset;
        // No FETCH FIRST is added here; rows numbered above offset are kept, so offset 20 skips
        // the first 20 rows of whatever the factory's query returns.
        String pagingSQL =
            "SELECT * FROM ("
                    + "SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
                    + sql
                    + ") AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
                    + String.valueOf(startRowNum);
        PreparedStatement prepSt = null;
        ResultSet rs = null;

        try {
            prepSt = Utils.createPreparedStatement(pagingSQL, filterParams);
            rs = prepSt.executeQuery();
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                sqlException);
            if (prepSt != null) {
                try {
                    prepSt.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()",
                        sql1Exception);
                }
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * Looks up the rows of the specified table whose named column matches the given integer id.
     * 
     * @param tableName
     *            The table needing lookup
     * @param tableNameSuffix
     *            An optional suffix needed to get the table name
     * @param nameParameterName
     *            The name of the column to match
     * @param intId
     *            The id of the entity to lookup
     * @return The rows matching the given id (if any.)
     * @throws TklmDataStoreException
     *             If a SQLException occurs during the operation.
     */
    public ResultSet searchByIntegerId(
        String tableName,
        String tableNameSuffix,
        String nameParameterName,
        int intId) throws TklmDataStoreException {
        String methodName = "searchByIntegerId(tableName, tableNameSuffix, nameParameterName, nameParamValue)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName,
                tableNameSuffix, nameParameterName, intId });

        NamedParameters params = new NamedParameters();
        // The id is bound as an int, so the column is compared with a numeric parameter rather
        // than a string.
        params.addParam(nameParameterName, intId);

        // Goes through the same null-device-type AND filter as searchByName.
        ResultSet rs = searchByANDFilter(tableName, tableNameSuffix, params);

        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * Executes the custom SQL query.
     * 
     * @param sql
     *            The SQL query to execute.
     * @param filterParams
     *            The parameters bound to the query.
     * @return
     * @throws TklmDataStoreException
     */
    public ResultSet executeSQL(String sql, NamedParameters filterParams)
            throws TklmDataStoreException {
        String methodName = "executeCustomQuery(sql, filterParams)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { sql,
                filterParams });

        PreparedStatement prepSt = null;
        ResultSet rs = null;

        try {
            // The SQL text is used exactly as given; only the named parameters are bound, and the
            // caller must close the returned ResultSet and its statement.
            prepSt = Utils.createPreparedStatement(sql, filterParams);
            rs = prepSt.executeQuery();
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(Insert.class.getName(), "executeCustomQuery()",
                sqlException);
            if (prepSt != null) {
                try {
                    prepSt.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(Insert.class.getName(), "executeCustomQuery()",
                        sql1Exception);
                }
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return rs;
    }

    /**
     * Counts the rows of a query by turning its select list into COUNT(*), and writes the count
     * into cntHolder. Static so the paged searches can call it without an instance; it closes the
     * count's statement and result before returning.
     */
    public static void getRecordCount(
        String sql,
        CountHolder cntHolder,
        NamedParameters filterParams) throws TklmStoreSqlException {
        final String METHOD_NAME = "gets";

        int count = 0;

        ResultSet rs = null;
        // Only the first "FROM" is used; when the SQL has none, nothing runs and cntHolder is left
        // unchanged.
        int start = sql.indexOf("FROM");
        if(start != -1) {
            // replaces the selected columns with COUNT(*)
            String oldText = sql.substring("SELECT ".length(), start - 1);
            String newText = " COUNT(*) ";
            
            String tempSql = sql.replace(oldText, newText);
            
            // Writes the count SQL and the count to standard output, not to the debug tracer.
            System.out.println("New SQL :" + tempSql);
            try {
                Statement stmt = null;
                PreparedStatement prepStmnt = null;
                // With parameters the count query is prepared and bound like the main query;
                // without them a plain Statement runs the text directly.
                if (filterParams != null) {
                    prepStmnt = Utils.createPreparedStatement(tempSql, filterParams);
                    rs = prepStmnt.executeQuery();
                } else {
                    stmt = Utils.createStatement();
                    rs = stmt.executeQuery(tempSql);
                }
                
                if(rs == null) {
                    cntHolder.setCount(0);
                    System.out.println("Count :" + 0);
                }
                
                // COUNT(*) yields one row, and its first column is stored as the count.
                if (rs.next()) {
                    count = rs.getInt(1);
                    System.out.println("Count :" + count);
                    cntHolder.setCount(count);
                }
                
            } catch (SQLException sqlException) {
                // A failed count goes to the shared SQL handler; a TklmDataStoreException from
                // statement creation is only printed, so the paged query still runs.
                Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqlException);
            } catch (TklmDataStoreException e) {
                e.printStackTrace();
            } finally {
                // The statement is reached through rs.getStatement(), so it is closed only when a
                // ResultSet was obtained; it is closed before the ResultSet itself.
                try {
                    if (rs != null) {
                        rs.getStatement().close();
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException sqlException) {
                    Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqlException);
                }
            }   
        }
    }

}
