/*
 * Builds SQL text for device audit queries. One path reads a query pattern from
 * datastore.properties under the configured location, caches it per property key, and fills it
 * with a device serial number. getSQL loads the properties file once and keeps it for every later
 * key. The other path turns the set fields of an audit search template into AND-joined conditions
 * on alias T1. It lower-cases string values and doubles single quotes. The single instance comes
 * from getInstance, because the constructor is private.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DeviceAuditSQLFactory {
    private static final String CLASS_NAME = DeviceAuditSQLFactory.class
            .getName();
    /**
     * Property key under which datastore.properties holds the latest-key-for-device query pattern.
     */
    private static final String QUERY_LASTEST_KEY_FOR_DEVICE = "devaudit.query.LatestKeyForDevice";
    private static final String DATASTORE_PROP_FILE_NAME = "datastore.properties";
    private final KMSDebug debug = KMSDebug.getDebug();
    private static DeviceAuditSQLFactory factory = null;

    /**
     * Stays null until getSQL first succeeds in loading the file, then serves every later key
     * lookup without rereading the file.
     */
    Properties datastoreProperties = null;
    /**
     * Caches patterns already fetched, keyed by property key, so each pattern is normally read
     * from the properties only once.
     */
    private Map<String, String> searchSqlMap = null;

    private DeviceAuditSQLFactory() {
        searchSqlMap = new HashMap<String, String>();
    }

    /**
     * Lazily creates the single instance on first call and returns that same instance afterwards.
     */
    public static DeviceAuditSQLFactory getInstance() {
        if (factory == null) {
            factory = new DeviceAuditSQLFactory();
        }
        return factory;
    }

    /**
     * Checks the pattern cache first and loads it through getSQL only on a miss. It then formats
     * the pattern with the serial number and returns the finished statement.
     */
    public String generateLastestKeyForDeviceSQL(String deviceSerialNo) throws TklmDataStoreException
    		{
        final String methodName = "generateLastestKeyForDeviceSQL(String deviceSerialNumber)";
        debug.entry("klmstoreapi",CLASS_NAME, methodName, new Object[] {deviceSerialNo} );
        String sqlCmd = null;
        String key = QUERY_LASTEST_KEY_FOR_DEVICE;
        // On a miss the pattern comes from getSQL. A key absent from the file yields null, and
        // that null is cached too.
        String sql = searchSqlMap.get(QUERY_LASTEST_KEY_FOR_DEVICE);
        if ( sql == null ) {
            try {
                sql = getSQL(QUERY_LASTEST_KEY_FOR_DEVICE);
            } catch (Exception e) {
                // Any failure while locating or reading the properties file, such as a missing
                // file or an I/O error, reaches the caller as a TklmDataStoreException.
                throw new TklmDataStoreException(e);
            }
            searchSqlMap.put(QUERY_LASTEST_KEY_FOR_DEVICE, sql);
        }
        // the caller passes the serial number as a ready-made SQL literal (quotes already doubled)
        String serialNoLiteral = deviceSerialNo;
        // MessageFormat puts the serial number where the pattern has argument {0}.
        sqlCmd = MessageFormat.format(sql, serialNoLiteral);
        debug.trace("klmstoreapi",CLASS_NAME, methodName, sqlCmd );
        debug.exit("klmstoreapi",CLASS_NAME, methodName, sql );
        return sqlCmd;
    }

    private String getSQL(String queryKey)
            throws Exception {
        // The file is read only while no properties are held. Example: config location /opt/x on
        // Unix gives /opt/x/config/datastore.properties.
        if ( datastoreProperties == null ) {
            String configLocation = TKLMUtil.getConfigLocation();
            String queryPropFileName = configLocation + File.separator + "config"
                    + File.separator + DATASTORE_PROP_FILE_NAME;

            InputStream inStream = new FileInputStream(queryPropFileName);
            Properties loadedProperties = new Properties();
            loadedProperties.load(inStream);
            inStream.close();
            // The field is assigned only after load returns, so a failed load leaves it null and
            // the next call tries the file again.
            datastoreProperties = loadedProperties;
        }
        return datastoreProperties.getProperty(queryKey);
    }

    /**
     * Returns only the condition text, without a WHERE keyword. Fields are checked in a fixed
     * order and joined with AND. A template with no usable field gives an empty string.
     */
    public String generateSearchByTemplateSQL(KLMDeviceAudit auditSearchTemplate) {
        StringBuffer buff = new StringBuffer();

        String volser = auditSearchTemplate.getVolumeSerialNumber();
        // The volume serial is skipped when null or empty. Device type name, DKI and both key
        // aliases are skipped only when null, so an empty value there still adds a condition ='' .
        if (volser != null && volser.length() > 0) {
            // Lower-casing the value and wrapping the column in LCASE makes the match
            // case-insensitive. Example: volser "AB'C" becomes LCASE(T1.VOLSERIALNO)='ab''c'.
            volser = volser.toLowerCase();
            // quotes are doubled so the value stays inside its SQL literal
            volser = volser.replace("'", "''");
            buff.append("LCASE(T1.VOLSERIALNO)='" + volser + "'");
        }

        String deviceTypeName = auditSearchTemplate.getDeviceTypeName();
        if (deviceTypeName != null ) {
            deviceTypeName = deviceTypeName.toLowerCase();
            deviceTypeName = deviceTypeName.replace("'", "''");
            // AND is added only when an earlier condition exists. For example, volser "X" and DKI
            // "Y" give LCASE(T1.VOLSERIALNO)='x' AND LCASE(T1.DKI)='y'.
            if (buff.length() > 0) {
                buff.append(" AND ");
            }
            buff.append("LCASE(T1.DEVICE_TYPE_NAME)='" + deviceTypeName + "'");
        }

        String dki = auditSearchTemplate.getDki();
        if (dki != null ) {
            dki = dki.toLowerCase();
            dki = dki.replace("'", "''");
            if (buff.length() > 0) {
                buff.append(" AND ");
            }
            buff.append("LCASE(T1.DKI)='" + dki + "'");
        }

        String alias1 = auditSearchTemplate.getKeyAlias1();
        if (alias1 != null ) {
            alias1 = alias1.toLowerCase();
            alias1 = alias1.replace("'", "''");
            if (buff.length() > 0) {
                buff.append(" AND ");
            }
            buff.append("LCASE(T1.KEYALIAS1)='" + alias1 + "'");
        }

        String alias2 = auditSearchTemplate.getKeyAlias2();
        if (alias2 != null ) {
            alias2 = alias2.toLowerCase();
            alias2 = alias2.replace("'", "''");
            if (buff.length() > 0) {
                buff.append(" AND ");
            }
            buff.append("LCASE(T1.KEYALIAS2)='" + alias2 + "'");
        }

        String serialNumber = auditSearchTemplate.getSerialNumber();
        if (serialNumber != null && serialNumber.length() > 0) {
            serialNumber = serialNumber.toLowerCase();
            serialNumber = serialNumber.replace("'", "''");
            if (buff.length() > 0) {
                buff.append(" AND ");
            }
            buff.append("LCASE(T1.SERIALNO)='" + serialNumber + "'");
        }

        String kmipClientCertUUID = auditSearchTemplate.getKmipClientCertUUID();
        if (kmipClientCertUUID != null && kmipClientCertUUID.length() > 0) {
            kmipClientCertUUID = kmipClientCertUUID.toLowerCase();
            kmipClientCertUUID = kmipClientCertUUID.replace("'", "''");
            if (buff.length() > 0) {
                buff.append(" AND ");
            }
            buff.append("LCASE(T1.KMIP_CLIENT_CERT_UUID)='" + kmipClientCertUUID + "'");
        }

        String dateAfter = auditSearchTemplate.getDateAfter();
        // Date bounds keep their case and use strict comparisons, so rows stamped exactly at
        // dateAfter or dateBefore are not matched.
        if (dateAfter != null ) {
            dateAfter = dateAfter.replace("'", "''");
            if (buff.length() > 0) {
                buff.append(" AND ");
            }
            buff.append("T1.TIME_STAMP>'" + dateAfter + "'");
        }

        String dateBefore = auditSearchTemplate.getDateBefore();
        if (dateBefore != null ) {
            dateBefore = dateBefore.replace("'", "''");
            if (buff.length() > 0) {
                buff.append(" AND ");
            }
            buff.append("T1.TIME_STAMP<'" + dateBefore + "'");

        }

        return buff.toString();
    }

}
