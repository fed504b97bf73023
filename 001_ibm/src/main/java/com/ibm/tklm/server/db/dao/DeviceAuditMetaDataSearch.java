/*
 * Reads device audit records from the KMT_DEVAUDIT table and turns each row into a KLMDeviceAudit
 * through the shared processRow mapper. The queries cover a UUID lookup through the Search helper,
 * template searches built from a condition string that DeviceAuditSQLFactory produces, a
 * latest-key query by device serial number, and a maximum-timestamp query by key alias or UUID.
 * Template results are ordered by TIME_STAMP, and they can be capped to a row count or cut to a
 * page with ROWNUMBER. Each query method closes the statement behind its result set, and then the
 * result set, in a finally block. SQL errors go to Utils.defaultSqlExceptionHandler.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Reached only through getInstance, because the constructor is private; the class holds no
 * per-query state, so one instance serves every caller.
 */
class DeviceAuditMetaDataSearch {

    private static final String CLASS_NAME = DeviceAuditMetaDataSearch.class.getName();

    private static final String DEBUG_PREFIX = "klmstoreapi";

    /**
     * Shared tracer for entry, exit and trace messages; all of them are tagged with DEBUG_PREFIX
     * and CLASS_NAME.
     */
    private static KMSDebug debug = KMSDebug.getDebug();

    private DeviceAuditMetaDataSearch() {
    }

    /**
     * Stays null until the first getInstance call creates it.
     */
    private static DeviceAuditMetaDataSearch theInstance = null;

    /**
     * This method gets an instance of the DeviceAuditMetaDataSearch object.
     */
    public static DeviceAuditMetaDataSearch getInstance() {
        // The first call builds the instance and every later call returns that same object.
        if (theInstance == null) {
            theInstance = new DeviceAuditMetaDataSearch();
        }
        return theInstance;
    }

    /**
     * This method looks up a KMT_DEVAUDIT record using the specified uuid.
     *
     * @param uuid
     *            the UUID of the record.
     *
     * @return a KLMDeviceAudit object.
     *
     * @throws TklmDataStoreException
     */
    public KLMDeviceAudit lookup(String uuid) throws TklmDataStoreException {
        String methodName = "lookup (String)";
        debug.entry(DEBUG_PREFIX, CLASS_NAME, methodName, new Object[] { uuid });

        // prepare the sql statement based on params
        Search s = new Search();
        // The UUID value is matched against the UUID column; the empty second argument is passed
        // to Search.lookup as it stands.
        ResultSet rs = s.lookup("KMT_DEVAUDIT", "", "UUID", uuid);

        KLMDeviceAudit klmDeviceAudit = null;

        try {
            // Only the first matching row is mapped. When there is none, the method returns null
            // at once, and the finally block still closes the statement.
            if (rs.next()) {
                klmDeviceAudit = processRow(rs);
            } else {
                debug.exit(DEBUG_PREFIX, CLASS_NAME, methodName, "DeviceAudit=null");
                return null;
            }
        } catch (SQLException sqlException) {
            // If the handler returns instead of throwing, the method carries on and returns
            // whatever was mapped before the error, which is null when the first next() failed.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    // Statements created by the Search class should be
                    // closed.
                    rs.getStatement().close();
                    // The statement is taken from the result set and closed first, then the result
                    // set is closed, so the statement Search created is released too.
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            }
        }

        debug.exit(DEBUG_PREFIX, CLASS_NAME, methodName, (klmDeviceAudit != null) ? klmDeviceAudit.toString()
                : null);

        return klmDeviceAudit;
    }

    /**
     * This method searches the KMT_DEVAUDIT records based on the specified
     * template.
     *
     * @param klmDeviceAuditTemplate
     *            the KLMDeviceAudit template object.
     *
     * @return a list of KLMDeviceAudit objects.
     *
     * @throws TklmDataStoreException
     */
    public Collection<KLMDeviceAudit> searchByTemplate(KLMDeviceAudit klmDeviceAuditTemplate, int outputCount)
            throws TklmDataStoreException {
        String methodName = "searchByTemplate (klmDeviceAudit)";
        debug.entry(DEBUG_PREFIX, CLASS_NAME, methodName, new Object[] { klmDeviceAuditTemplate });

        // prepare the sql statement based on params
        Collection<KLMDeviceAudit> klmDeviceAuditList = new ArrayList<KLMDeviceAudit>();

        // A count of zero or less adds no limit; a count of 50 appends " FETCH FIRST 50 ROWS ONLY
        // " after the ORDER BY.
        String outputRequirement = "";
        if (outputCount > 0)
            outputRequirement = " FETCH FIRST " + outputCount + " ROWS ONLY ";

        ResultSet rs = null;
        try {
            DeviceAuditSQLFactory deviceAuditSQLFactory = DeviceAuditSQLFactory.getInstance();
            String condition = deviceAuditSQLFactory.generateSearchByTemplateSQL(klmDeviceAuditTemplate);
            String sql = null;
            // An empty condition means the template sets no criteria, so every row is selected;
            // otherwise the table is aliased T1 and the condition text becomes the WHERE clause.
            if (condition.equals("")) {
                sql = "SELECT * FROM " + "KMT_DEVAUDIT" + " ORDER BY "
                        + "TIME_STAMP" + outputRequirement;
            } else {
                sql = "SELECT * FROM " + "KMT_DEVAUDIT" + " T1 " + "WHERE " + condition
                        + " ORDER BY " + "TIME_STAMP" + outputRequirement;
            }

            Statement stmt = Utils.createStatement();
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "selectCmd=" + sql);

            rs = stmt.executeQuery(sql);

            // A null result set yields the empty list; the finally block skips closing because rs
            // is null.
            if (rs == null) {
                return klmDeviceAuditList;
            }
            while (rs.next()) {
                KLMDeviceAudit deviceAudit = processRow(rs);
                klmDeviceAuditList.add(deviceAudit);
            }
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    // Close the statement along with the result set.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            }
        }

        // Traces every matched record one by one before the summary count.
        KLMDeviceAudit da = null;
        for (Iterator iter = klmDeviceAuditList.iterator(); iter.hasNext();) {
            da = (KLMDeviceAudit) iter.next();
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "=" + da.toString());
        }

        // The list is created at the top of the method, so the count here is simply its size,
        // which is 0 when nothing matched.
        int nListSize = (klmDeviceAuditList != null) ? klmDeviceAuditList.size() : 0;
        debug.exit(DEBUG_PREFIX, CLASS_NAME, methodName, "device audits matched=" + nListSize);

        return klmDeviceAuditList;
    }

    /**
     * This method searches the KMT_DEVAUDIT records based on the specified
     * template.
     *
     * @param klmDeviceAuditTemplate
     *            the KLMDeviceAudit template object.
     *
     * @return a list of KLMDeviceAudit objects.
     *
     * @throws TklmDataStoreException
     */
    public Collection<KLMDeviceAudit> searchByTemplate(KLMDeviceAudit klmDeviceAuditTemplate, int offset, int count)
            throws TklmDataStoreException {
        String methodName = "searchByTemplate (klmDeviceAudit)";
        debug.entry(DEBUG_PREFIX, CLASS_NAME, methodName, new Object[] { klmDeviceAuditTemplate });
        String pagingSQL = null;
        // offset works as a 1-based page number and count as the page size. For offset 3 and count
        // 20, startRowNum is 40 and endRowNum is 60, so rows 41 to 60 are returned; offset 1
        // returns rows 1 to 20.
        int startRowNum = (offset - 1) * count;
        int endRowNum = offset * count;
        // prepare the sql statement based on params
        Collection<KLMDeviceAudit> klmDeviceAuditList = new ArrayList<KLMDeviceAudit>();
        ResultSet rs = null;
        try {
            DeviceAuditSQLFactory deviceAuditSQLFactory = DeviceAuditSQLFactory.getInstance();
            String condition = deviceAuditSQLFactory.generateSearchByTemplateSQL(klmDeviceAuditTemplate);
            String sql = null;
            if (condition.equals("")) {
                sql = "SELECT * FROM " + "KMT_DEVAUDIT" + " ORDER BY "
                        + "TIME_STAMP";
            } else {
                sql = "SELECT * FROM " + "KMT_DEVAUDIT" + " T1 " + "WHERE " + condition
                        + " ORDER BY " + "TIME_STAMP";
            }
            // The inner query keeps the first endRowNum ordered rows, ROWNUMBER numbers them as
            // ROW_NUM, and the outer filter drops the first startRowNum. The extra ROW_NUM column
            // does no harm, because processRow reads columns by name.
            pagingSQL = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM(" + sql
                    + "  FETCH FIRST " + String.valueOf(endRowNum) + " ROWS ONLY) " + "AS INNER_TABLE) AS OUTER_TABLE "
                    + "WHERE OUTER_TABLE.ROW_NUM > " + String.valueOf(startRowNum);

            Statement stmt = Utils.createStatement();
            // The traced text is the unpaged query, not the pagingSQL string that is actually run.
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "selectCmd=" + sql);

            rs = stmt.executeQuery(pagingSQL);

            if (rs == null) {
                return klmDeviceAuditList;
            }
            while (rs.next()) {
                KLMDeviceAudit deviceAudit = processRow(rs);
                klmDeviceAuditList.add(deviceAudit);
            }
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    // Close the statement along with the result set.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            }
        }

        KLMDeviceAudit da = null;
        for (Iterator iter = klmDeviceAuditList.iterator(); iter.hasNext();) {
            da = (KLMDeviceAudit) iter.next();
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "=" + da.toString());
        }

        int nListSize = (klmDeviceAuditList != null) ? klmDeviceAuditList.size() : 0;
        debug.exit(DEBUG_PREFIX, CLASS_NAME, methodName, "device audits matched=" + nListSize);

        return klmDeviceAuditList;
    }

    public Collection<KLMDeviceAudit> getLatestKeyForDevice(String deviceSerialNumber) throws TklmDataStoreException {
        String methodName = "getLatestKeyForDevice(String deviceSerialNumber)";
        Collection<KLMDeviceAudit> klmDeviceAuditList = new ArrayList<KLMDeviceAudit>();
        DeviceAuditSQLFactory dasf = DeviceAuditSQLFactory.getInstance();
        // Embedded quotes are doubled and the value is wrapped in single quotes before the factory
        // builds the query; for example O'Neil becomes 'O''Neil'.
        String sqlCmd = dasf.generateLastestKeyForDeviceSQL("'" + escapeSqlLiteral(deviceSerialNumber) + "'");
        debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "sqlCmd=" + sqlCmd);

        Statement st = null;
        ResultSet rs = null;

        // Creating and running the statement sits in its own try block. On failure the statement
        // is closed here, because the later finally can only reach a statement through a result
        // set that was returned.
        try {
            st = Utils.createStatement();
            rs = st.executeQuery(sqlCmd);
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sql1Exception);
                }
            }
        }
        try {
            // Maps every returned row in the order the factory's query yields them.
            while (rs.next()) {
                KLMDeviceAudit deviceAudit = processRow(rs);
                klmDeviceAuditList.add(deviceAudit);
            }
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    // Close the statement along with the result set.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            }
        }

        int nListSize = (klmDeviceAuditList != null) ? klmDeviceAuditList.size() : 0;
        debug.exit(DEBUG_PREFIX, CLASS_NAME, methodName, "device audits matched=" + nListSize);

        return klmDeviceAuditList;

    }

    /*
     * Builds a KLMDeviceAudit from the current row of the result set.
     */
    private KLMDeviceAudit processRow(ResultSet rs) throws SQLException {
        String methodName = "processRow(ResultSet)";
        debug.entry(DEBUG_PREFIX, CLASS_NAME, methodName);

        // The column names must match KMT_DEVAUDIT. getString and getTimestamp return null for SQL
        // NULL, so fields stay null where the row has no value; the EXTATTR column fills the
        // attributes field.
        KLMDeviceAudit klmDeviceAudit = new KLMDeviceAudit();
        klmDeviceAudit.setUuid(rs.getString("UUID"));
        klmDeviceAudit.setWwn(rs.getString("WWN"));
        klmDeviceAudit.setSerialNumber(rs.getString("SERIALNO"));
        klmDeviceAudit.setVolumeSerialNumber(rs.getString("VOLSERIALNO"));
        klmDeviceAudit.setKeyAlias1(rs.getString("KEYALIAS1"));
        klmDeviceAudit.setKeyAlias2(rs.getString("KEYALIAS2"));
        klmDeviceAudit.setTimeStamp(rs.getTimestamp("TIME_STAMP"));
        klmDeviceAudit.setDki(rs.getString("DKI"));
        klmDeviceAudit.setAttributes(rs.getString("EXTATTR"));
        klmDeviceAudit.setDeviceTypeName(rs.getString("DEVICE_TYPE_NAME"));
        klmDeviceAudit.setKmipClientCertUUID(rs.getString("KMIP_CLIENT_CERT_UUID"));

        debug.exit(DEBUG_PREFIX, CLASS_NAME, methodName, (klmDeviceAudit != null) ? klmDeviceAudit.toString()
                : null);

        return klmDeviceAudit;

    }

    /**
     * Builds named query parameters from the non-null fields of a template record, one entry per
     * set field, keyed by the column name.
     */
    private NamedParameters getNamedParametersMap(KLMDeviceAudit deviceAudit) {
        String methodName = "getNamedParametersMap(KLMDeviceAudit)";
        debug.entry(DEBUG_PREFIX, CLASS_NAME, methodName);

        NamedParameters np = new NamedParameters();

        // A UUID identifies a single record, so when one is set it becomes the only parameter and
        // every other field is ignored.
        if (deviceAudit.getUuid() != null) {
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "UUID=" + deviceAudit.getUuid());
            np.addParam("UUID", deviceAudit.getUuid());
            debug.exit(DEBUG_PREFIX, CLASS_NAME, methodName, "UUID specified-Other parameters will not be used.");
            return np;
        }

        if (deviceAudit.getSerialNumber() != null) {
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "serialno=" + deviceAudit.getSerialNumber());
            np.addParam("SERIALNO", deviceAudit.getSerialNumber());
        }
        if (deviceAudit.getVolumeSerialNumber() != null) {
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "volserialno=" + deviceAudit.getVolumeSerialNumber());
            np.addParam("VOLSERIALNO", deviceAudit.getVolumeSerialNumber());
        }
        if (deviceAudit.getWwn() != null) {
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "wwn=" + deviceAudit.getWwn());
            np.addParam("WWN", deviceAudit.getWwn());
        }
        if (deviceAudit.getKeyAlias1() != null) {
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "keyAlias1=" + deviceAudit.getKeyAlias1());
            np.addParam("KEYALIAS1", deviceAudit.getKeyAlias1());
        }
        if (deviceAudit.getKeyAlias2() != null) {
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "keyAlias2=" + deviceAudit.getKeyAlias2());
            np.addParam("KEYALIAS2", deviceAudit.getKeyAlias2());
        }
        if (deviceAudit.getTimeStamp() != null) {
            // Builds a java.sql.Timestamp from the millisecond value of the template's time stamp,
            // so the parameter has the JDBC timestamp type.
            Timestamp ts = new Timestamp(deviceAudit.getTimeStamp().getTime());
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "Time_Stamp=" + ts);
            np.addParam("TIME_STAMP", ts);
        }
        
        if (deviceAudit.getDki() != null) {
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "dki=" + deviceAudit.getDki());
            np.addParam("DKI", deviceAudit.getDki());
        }
        // The later fields are added only when non-null. A template with every field null yields
        // an empty parameter set.
        String deviceTypeName = deviceAudit.getDeviceTypeName();
        if (deviceTypeName != null) {
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "deviceTypeName=" + deviceTypeName);
            np.addParam("DEVICE_TYPE_NAME", deviceTypeName);
        }
        String kmipClientCertUUID = deviceAudit.getKmipClientCertUUID();
        if (kmipClientCertUUID != null) {
            debug.trace(DEBUG_PREFIX, CLASS_NAME, methodName, "kmipClientCertUUID=" + kmipClientCertUUID);
            np.addParam("KMIP_CLIENT_CERT_UUID", kmipClientCertUUID);
        }

        debug.exit(DEBUG_PREFIX, CLASS_NAME, methodName);

        return np;
    }

    /**
     * Returns the latest TIME_STAMP among rows whose KEYALIAS1 or KEYALIAS2 equals either the
     * alias or the UUID. It returns null when no row matches.
     */
    public Timestamp getLastUsedDate(String alias, String uuid) throws TklmDataStoreException {

        String methodName = "getLastUsedDate";

        Statement st = null;
        ResultSet rs = null;
        Timestamp date = null;
        String safeAlias = escapeSqlLiteral(alias);
        String safeUuid = escapeSqlLiteral(uuid);
        // Both values have their quotes doubled before being placed in the literals. For alias k1
        // and UUID u1, the query tests KEYALIAS1 and KEYALIAS2 against 'k1' and against 'u1',
        // joined by OR.
        final String GET_LAST_USED_DATE = "SELECT MAX(T1.TIME_STAMP) FROM KMT_DEVAUDIT T1 WHERE T1.KEYALIAS1='"
                + safeAlias + "' OR T1.KEYALIAS2='" + safeAlias + "' OR T1.KEYALIAS1='" + safeUuid
                + "' OR T1.KEYALIAS2='" + safeUuid + "'";

        try {
            st = Utils.createStatement();
            rs = st.executeQuery(GET_LAST_USED_DATE);

        } catch (SQLException sqlException) {

            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sql1Exception);
                }
            }
        }
        try {
            // MAX with no GROUP BY returns a single row, and its value is SQL NULL when nothing
            // matches, so date stays null in that case.
            while (rs.next()) {
                date = processRowForLastUsedDate(rs);
            }
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            // On a read failure the statement is closed here as well, and the finally block then
            // closes it again through the result set.
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sql1Exception) {
                    Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sql1Exception);
                }
            }
        } finally {
            try {
                if (rs != null) {
                    // Close the statement along with the result set.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            }
        }

        return date;

    }

    

    /**
     * Reads the first column of the current row, which holds the MAX aggregate.
     */
    private Timestamp processRowForLastUsedDate(ResultSet rs) throws SQLException {
        String methodName = "processRowForLastUsedDate(ResultSet)";
        debug.entry(DEBUG_PREFIX, CLASS_NAME, methodName);
        // getObject is cast to Timestamp; a NULL aggregate yields null without a cast error.
        return (Timestamp) rs.getObject(1);
    }

    /*
     * Doubles single quotes so the value can be placed inside a quoted SQL
     * literal; null is passed through unchanged.
     */
    private static String escapeSqlLiteral(String value) {
        // Doubles each single quote so the value stays inside one quoted SQL literal; for example
        // a'b becomes a''b, and null stays null.
        return value == null ? null : value.replace("'", "''");
    }
    
}
