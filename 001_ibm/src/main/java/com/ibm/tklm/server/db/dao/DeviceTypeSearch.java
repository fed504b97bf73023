/*
 * Reads device types from the KMT_DEVICE_TYPE table and counts the devices that still reference a
 * key, certificate or key group within a device type. Each lookup or search asks a new Search
 * object for a ResultSet, turns the rows into KLMDeviceType objects in processResultSet, and then
 * attaches each type's extended attributes from DeviceTypeAttributeSearch as Properties. Template
 * searches first turn the non-default fields of a sample KLMDeviceType into an AND filter of named
 * parameters. The count methods run fixed SQL with two bound values and read the single COUNT
 * column. Every method that opens a ResultSet closes its statement and the result set in a finally
 * block.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmDeviceTypeAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

class DeviceTypeSearch {

	/**
	 * Counts the devices whose SYMALIAS equals the name of a group that belongs to the given
	 * device type; the first placeholder takes the device type UUID and the second the group name.
	 */
	private static final String COUNT_KEYS_IN_KEY_GROUP_IN_DEVICE_TYPE_SQL_TEMPLATE = 
            "SELECT COUNT(*) AS CNT " +
		    "  FROM KMT_DEVICE AS KMT_DEVICE, KMT_GROUP AS KMT_GROUP, KMT_DEVICE_TYPE AS KMT_DEVICE_TYPE " +
		    "  WHERE KMT_DEVICE.SYMALIAS = KMT_GROUP.GROUPNAME " +
		    "    AND KMT_GROUP.DEVICE_TYPE_ID = KMT_DEVICE_TYPE.UUID " +
	        "   AND KMT_DEVICE_TYPE.UUID = ? AND KMT_GROUP.GROUPNAME = ?";	    

    /**
     * Counts the devices that name the given certificate alias in either KEYALIAS1 or KEYALIAS2,
     * limited to certificate rows of the given device type.
     */
    private static final String COUNT_CERTS_IN_DEVICE_TYPE_SQL_TEMPLATE = 
    		"SELECT COUNT(*) AS CNT " +
		    "  FROM KMT_DEVICE AS KMT_DEVICE, KMT_CERTSTR_RN AS KMT_CERTSTR_RN " +
		    "  WHERE (KMT_DEVICE.KEYALIAS1 = KMT_CERTSTR_RN.ALIAS OR KMT_DEVICE.KEYALIAS2 = KMT_CERTSTR_RN.ALIAS) " +
		    "    AND KMT_CERTSTR_RN.DEVICE_TYPE_ID = ? AND KMT_CERTSTR_RN.ALIAS = ?";

    /**
     * Counts the devices whose SYMALIAS equals a key alias recorded for the given device type; the
     * placeholders take the device type id and then the alias.
     */
    private static final String COUNT_KEYS_IN_DEVICE_TYPE_SQL_TEMPLATE = 
    		"SELECT COUNT(*) AS CNT " +
		    "  FROM KMT_DEVICE AS KMT_DEVICE, KMT_KEYSTR_RN AS KMT_KEYSTR_RN " +
		    "  WHERE (KMT_DEVICE.SYMALIAS = KMT_KEYSTR_RN.ALIAS) " +
		    "    AND KMT_KEYSTR_RN.DEVICE_TYPE_ID = ? AND KMT_KEYSTR_RN.ALIAS = ?";

	
    private static final String CLASS_NAME = DeviceTypeSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    /**
     * Created on the first getInstance call and shared by every caller after that; the class keeps
     * no per-search state, so sharing one instance is enough.
     */
    private static DeviceTypeSearch theInstance = null;

    /**
     * This is a singleton.  Use getInstance() to obtain the instance.
     */
    private DeviceTypeSearch() {
    }

    /**
     * Returns the singleton instance of this search.
     */
    public static DeviceTypeSearch getInstance() {
        // The instance is created lazily, so nothing is built until the first request for it.
        if (theInstance == null) {
        	theInstance = new DeviceTypeSearch();
        }
        return theInstance;
    }

    private static final Logger trcLogger = Logger.getLogger(CLASS_NAME);

    /**
     * Lookup a device type by uuid.
     * @param deviceTypeId
     * @return The device type that was found or null if there was no match.
     * @throws TklmDataStoreException
     */
    public KLMDeviceType lookup(int deviceTypeId)
            throws TklmDataStoreException {
        final String methodName = "lookup (deviceTypeId)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{deviceTypeId});

        // Searches by the integer UUID column. Unlike the lookup by name, this one returns null
        // instead of throwing when nothing matches.
        Search search = new Search();
        ResultSet rs = search.searchByIntegerId("KMT_DEVICE_TYPE", "", "UUID", deviceTypeId);
        Collection<KLMDeviceType> deviceTypes = processResultSet(rs);

        KLMDeviceType deviceType = null;
        // Only the first mapped row is used; processResultSet returns an empty list when no row
        // matched, which leaves deviceType null.
        if (deviceTypes != null && deviceTypes.size() > 0) {
        	deviceType = deviceTypes.iterator().next();
            // Extended attributes are loaded with a separate query per device type and may be set
            // to null when the type has none.
            Properties extendedAttrbutes = getExtendedAttributes(deviceTypeId);
            deviceType.setExtendedProperties(extendedAttrbutes);
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceType);
        return deviceType;
    }

    /**
     * Lookup a device type by name.
     * @param deviceTypeName
     * @return The device type that was found.
     * @throws TklmDataStoreException ObjectDoesNotExistException if there was no match.
     */
    public KLMDeviceType lookup(String deviceTypeName)
            throws TklmDataStoreException {
        final String methodName = "lookup (deviceTypeName)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{deviceTypeName});

        Search search = new Search();
        // Matches on the NAME column. The id needed for the attribute lookup comes from the row
        // that was found, since the caller supplied only a name.
        ResultSet rs = search.searchByName("KMT_DEVICE_TYPE", "", "NAME", deviceTypeName);
        Collection<KLMDeviceType> deviceTypes = processResultSet(rs);

        KLMDeviceType deviceType = null;
        if (deviceTypes != null && deviceTypes.size() > 0) {
        	deviceType = deviceTypes.iterator().next();
        	int deviceTypeId = deviceType.getInstanceId();
        	Properties extendedAttrbutes = getExtendedAttributes(deviceTypeId);
        	deviceType.setExtendedProperties(extendedAttrbutes);
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceType);
        // A missing name is reported as ObjectDoesNotExistException carrying the name and the
        // DEVICETYPE object type, so callers never get null from this overload.
        if (deviceType == null) {
        	ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
        	odnee.setObjectName(deviceTypeName);
        	odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICETYPE);
        	throw odnee;
        }
        return deviceType;
    }

    /**
     * Execute an unqualified search for a device type.  All instances
     * of this type in the database will be selected.
     * @throws TklmDataStoreException
     */
    public Collection<KLMDeviceType> searchAll() throws TklmDataStoreException {
        final String methodName = "searchAll()";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        Search search = new Search();
        // Reads every row of the device type table with no filter, paging or sorting.
        ResultSet rs = search.searchAll("KMT_DEVICE_TYPE", "");
        Collection<KLMDeviceType> deviceTypes = processResultSet(rs);
        if (deviceTypes != null && deviceTypes.size() > 0) {
            // Each returned type costs one more attribute query, so a result of n device types
            // runs n + 1 queries in all.
            for (KLMDeviceType deviceType : deviceTypes) {
            	int deviceTypeId = deviceType.getInstanceId();
	            Properties extendedAttrbutes = getExtendedAttributes(deviceTypeId);
	            deviceType.setExtendedProperties(extendedAttrbutes);
            }
        }
        
        debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceTypes);
        return deviceTypes;
    }
    
    /**
     * Paged, sorted and filtered variant of searchAll. Offset, count, sort column, filters, the
     * count request, type, excluded families and permissions are all passed unchanged to Search;
     * this method only maps the rows and attaches their attributes.
     */
    public Collection<KLMDeviceType> searchAll(int offset, int count,
            String sortCol, Map<String, String> filters, boolean needCount,
            CountHolder cntHolder, String type,
            Collection excludedFamilies, Collection permissions)
            throws TklmDataStoreException {
        final String methodName = "searchAll()";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        Search search = new Search();
        ResultSet rs = search.searchAll("KMT_DEVICE_TYPE", "", offset, count, sortCol, filters, needCount, cntHolder,
				type, excludedFamilies, permissions);
        Collection<KLMDeviceType> deviceTypes = processResultSet(rs);
        if (deviceTypes != null && deviceTypes.size() > 0) {
            for (KLMDeviceType deviceType : deviceTypes) {
            	int deviceTypeId = deviceType.getInstanceId();
	            Properties extendedAttrbutes = getExtendedAttributes(deviceTypeId);
	            deviceType.setExtendedProperties(extendedAttrbutes);
            }
        }
        
        debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceTypes);
        return deviceTypes;
    }
    
    /**
     * Finds the device types that match every field set on the template. Returns null, not an
     * empty collection, when nothing matches.
     */
    public Collection<KLMDeviceType> searchByTemplate(KLMDeviceType searchTemplate)
            throws TklmDataStoreException {
        final String methodName = "searchByTemplate(methodName)";
    	
        Search search = new Search();
        // The template becomes an AND filter: a set UUID alone, otherwise any of name, role name,
        // base family and version that differ from their unset markers.
        NamedParameters np = getNamedParametersMap(searchTemplate);
        ResultSet rs = search.searchByANDFilter("KMT_DEVICE_TYPE", "", np);
        Collection<KLMDeviceType> deviceTypes = processResultSet(rs);		
        // An empty match is reported as null here, while the searchAll methods return the empty
        // collection; callers must check for null.
        if (deviceTypes == null || deviceTypes.size() == 0) {
            
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "The search criteria does not match any device.");
            return null;
        } 
        
        for (KLMDeviceType dt: deviceTypes) {
        	int deviceTypeId = dt.getInstanceId();
            Properties extendedAttrbutes = getExtendedAttributes(deviceTypeId);
            dt.setExtendedProperties(extendedAttrbutes);
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceTypes);
        return deviceTypes;
    }


    /**
     * Same template search as above, limited to a window of the matching rows given by offset and
     * count.
     */
    public Collection<KLMDeviceType> searchByTemplate(KLMDeviceType searchTemplate, 
            int offset, int count)
            throws TklmDataStoreException {
        final String methodName = "searchByTemplate";
    	
        Search search = new Search();
        NamedParameters np = getNamedParametersMap(searchTemplate);
        // Paging is done by Search on the database side; this method only sees the rows in the
        // requested window.
        ResultSet rs = search.searchByANDFilter("KMT_DEVICE_TYPE", "", np, offset, count);
        Collection<KLMDeviceType> deviceTypes = processResultSet(rs);		
        if (deviceTypes == null || deviceTypes.size() == 0) {
            
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "The search criteria does not match any device.");
            return null;
        } 
        
        for (KLMDeviceType dt: deviceTypes) {
        	int deviceTypeId = dt.getInstanceId();
            Properties extendedAttrbutes = getExtendedAttributes(deviceTypeId);
            dt.setExtendedProperties(extendedAttrbutes);
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceTypes);
        return deviceTypes;
    }
    
    /**
     * Template search with paging plus a sort column, extra filters and an optional total count
     * returned through cntHolder.
     */
    public Collection<KLMDeviceType> searchByTemplate(KLMDeviceType searchTemplate, 
            int offset, int count,
            String sortCol, Map<String, String> filters, boolean needCount,
            CountHolder cntHolder)
            throws TklmDataStoreException {
        final String methodName = "searchByTemplate";
    	
        Search search = new Search();
        NamedParameters np = getNamedParametersMap(searchTemplate);
        // The template's AND filter and the extra filters map are both passed to Search, which
        // builds the final query from them.
        ResultSet rs = search.searchByANDFilter("KMT_DEVICE_TYPE", "", np, 
        		offset, count, sortCol, filters, needCount, cntHolder);
        Collection<KLMDeviceType> deviceTypes = processResultSet(rs);		
        if (deviceTypes == null || deviceTypes.size() == 0) {
            
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "The search criteria does not match any device.");
            return null;
        } 
        
        for (KLMDeviceType dt: deviceTypes) {
        	int deviceTypeId = dt.getInstanceId();
            Properties extendedAttrbutes = getExtendedAttributes(deviceTypeId);
            dt.setExtendedProperties(extendedAttrbutes);
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceTypes);
        return deviceTypes;
    }
    
    /**
     * Maps every row of rs to a KLMDeviceType and returns them in row order. The result is never
     * null; no rows give an empty list. The result set and its statement are closed here, so
     * callers must not use rs afterwards.
     */
    private Collection<KLMDeviceType> processResultSet(ResultSet rs)
            throws TklmDataStoreException {
        final String methodName = "processResultSet(rs)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        Collection<KLMDeviceType> deviceTypes = new ArrayList<KLMDeviceType>();
        try {
            // Reads every remaining row; the instance is built from the UUID, BASE_FAMILY_ID,
            // NAME, ROLE_NAME and VERSION columns, which the query must therefore return.
            while (rs.next()) {
                KLMDeviceType deviceType = new KLMDeviceType();
                deviceType.setInstanceId(rs.getInt("UUID"));
                deviceType.setBaseDeviceFamily(rs.getInt("BASE_FAMILY_ID"));
                deviceType.setName(rs.getString("NAME"));               
                deviceType.setRoleName(rs.getString("ROLE_NAME"));
                deviceType.setVersion(rs.getInt("VERSION"));
                deviceTypes.add(deviceType);
            }
        } catch (SQLException sqlException) {
        	// A SQL failure while reading is handed to the shared handler; rows already read stay
        	// in the list that is returned if the handler returns.
        	Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
        	try {
	        	if (rs != null) {
	        		// Closing the statement releases the cursor and, under JDBC rules, also closes
	        		// its current result set; the following rs.close() then has no further effect.
	        		rs.getStatement().close();
	                rs.close();
	                rs = null;
	        	}
        	} catch (SQLException sqlException) {
        		Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        	}
        }
        
        debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceTypes);
        return deviceTypes;
    }
    

    /**
     * Attempts to perform a query for update of this object that contains a given
     * uuid.  If there is no matching row the method returns null.
     */
    public KLMDeviceType lookupForUpdate(int uuid)
            throws TklmDataStoreException {
        final String methodName = "lookupForUpdate (String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});

        // Reads the row for the given UUID through Search's update lookup, which takes the id as a
        // String. Returns null when the row does not exist and throws ObjectDoesNotExistException
        // when no device type could be built.
        Search search = new Search();        
	    ResultSet rs = search.lookupForUpdate("KMT_DEVICE_TYPE", "", String.valueOf(uuid));
   	    KLMDeviceType deviceType = null;
	    try {
	    	// Only the first row is read; a UUID matches at most one device type.
	    	boolean hasRow = rs.next();
	        if (!hasRow) {
	            debug.exit("klmstoreapi", CLASS_NAME, methodName,
	                       "Device type with uuid " + uuid + "does not exist.");
	            // Returning from inside the try still runs the finally block, so the statement is
	            // closed on this path too.
	            return null;
	                
	        } else {
	            // An update row carries only UUID and VERSION, so the other fields keep the
	            // defaults of a new KLMDeviceType.
	            deviceType = processForUpdateRow(rs);
	            int deviceTypeId = deviceType.getInstanceId();
	            Properties extendedAttrbutes = getExtendedAttributes(deviceTypeId);
	            deviceType.setExtendedProperties(extendedAttrbutes);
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
	    
        // Because the missing-row case has already returned null, this throw is reached only when
        // the try block ended without building a device type.
        if (deviceType == null) {
        	ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
        	odnee.setObjectUUID(String.valueOf(uuid));
        	odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICETYPE);
        	throw odnee;
        }
        
        debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceType.toString());
        return deviceType;
    }
    
    /**
     * Counts the number of devices that use a given certificate alias within a given device type
     * @throws TklmDataStoreException
     */
    public int countDevicesReferencingCertificate(String certAlias, int deviceTypeId) throws TklmDataStoreException {

        // Returns how many devices reference certAlias within deviceTypeId, 0 when the query
        // yields no row, or -1 when Search returned no result set.
        final String methodName = "countDevicesReferencingCertificate (certAlias, deviceTypeId)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{certAlias, deviceTypeId});

        Search search = new Search();
        
	    String sql = COUNT_CERTS_IN_DEVICE_TYPE_SQL_TEMPLATE;
        NamedParameters filterParams = new NamedParameters();
        // Parameters are added in the order of the placeholders in the SQL: device type id first,
        // then the alias.
        filterParams.addParam("DEVICE_TYPE_ID", deviceTypeId);
        filterParams.addParam("ALIAS", certAlias);    
	    
        ResultSet rs = search.executeSQL(sql, filterParams);
        
        // -1 tells the caller that no result set was produced, which sets it apart from a real
        // count of 0.
        if (rs == null) {
        	return -1;
        }

	    int count = 0;
	    try {
	    	// A COUNT(*) query normally yields one row; the no-row branch returns 0 and the
	    	// finally block still closes the statement.
	    	boolean hasRow = rs.next();
	        if (!hasRow) {
	            return 0;
	        } else {
	            // Reads the CNT value by position; for example, two devices holding the alias in
	            // KEYALIAS1 and one in KEYALIAS2 give 3.
	            count = rs.getInt(1);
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
	    
        return count;
    }

    /**
     * Counts the number of devices that use a given key alias within a given device type
     * @throws TklmDataStoreException
     */
    public int countDevicesReferencingKey(String keyAlias, int deviceTypeId) throws TklmDataStoreException {

        // Same result contract as the certificate count: the count, 0 when there is no row, or -1
        // without a result set, here matching on the device's SYMALIAS.
        final String methodName = "countDevicesReferencingKey (keyAlias, deviceTypeId)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{keyAlias, deviceTypeId});

        Search search = new Search();
        
	    String sql = COUNT_KEYS_IN_DEVICE_TYPE_SQL_TEMPLATE;
        NamedParameters filterParams = new NamedParameters();
        // The device type id is bound first and the alias second, matching the two placeholders in
        // the key SQL.
        filterParams.addParam("DEVICE_TYPE_ID", deviceTypeId);
        filterParams.addParam("ALIAS", keyAlias);    
	    
        ResultSet rs = search.executeSQL(sql, filterParams);
        
        if (rs == null) {
        	return -1;
        }

	    int count = 0;
	    try {
	    	boolean hasRow = rs.next();
	        if (!hasRow) {
	            return 0;
	        } else {
	            count = rs.getInt(1);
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
	    
        return count;
    }

    /**
     * Counts the number of devices that use a given key group within a given device type
     * @throws TklmDataStoreException
     */
    public int countDevicesReferencingKeyGroup(String keyGroupName, int deviceTypeId) throws TklmDataStoreException {

        // Counts the devices whose symmetric alias is the given group name and whose group belongs
        // to deviceTypeId, with the same 0 and -1 results as the other count methods.
        final String methodName = "countDevicesReferencingKeyGroup (keyGroupName, deviceTypeId)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{keyGroupName, deviceTypeId});

        Search search = new Search();
        
	    String sql = COUNT_KEYS_IN_KEY_GROUP_IN_DEVICE_TYPE_SQL_TEMPLATE;
        NamedParameters filterParams = new NamedParameters();
        filterParams.addParam("DEVICE_TYPE_ID", deviceTypeId);
        // The group name is bound second to match the GROUPNAME placeholder, which follows the
        // device type UUID in the SQL.
        filterParams.addParam("GROUPNAME", keyGroupName);    
	    
        ResultSet rs = search.executeSQL(sql, filterParams);
        
        if (rs == null) {
        	return -1;
        }

	    int count = 0;
	    try {
	    	boolean hasRow = rs.next();
	        if (!hasRow) {
	            return 0;
	        } else {
	            count = rs.getInt(1);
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
	    
        return count;
    }

    /**
     * Process the current row on the provided result set and produce
     * on instance of KMS Device Type.  This method is designed to work for for update queries.
     * There are fewer fields on the object set. Any columns not contained in the result
     * set will not be processed.
     * @throws SQLException
     */
    private KLMDeviceType processForUpdateRow(ResultSet rs) throws SQLException {
       // Builds a partial device type from the current row only; the caller must have moved rs
       // onto a row, and rs is neither advanced nor closed here.
       final String methodName = "processForUpdateRow(ResultSet)";
    	KLMDeviceType deviceType = new KLMDeviceType();
        deviceType.setInstanceId(rs.getInt("UUID"));
        deviceType.setVersion(rs.getInt("VERSION"));
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "UUID=" + deviceType.getInstanceId() + ",Version=" + deviceType.getVersion());
        return deviceType;
    }
    
    /**
     * Collects the attribute rows of one device type into Properties keyed by attribute name.
     * Returns null, not an empty Properties, when the type has no attributes.
     */
    private Properties getExtendedAttributes(int deviceTypeId) throws TklmDataStoreException {

    	DeviceTypeAttributeSearch attrSearch = DeviceTypeAttributeSearch.getInstance();
		Map<String, TklmDeviceTypeAttribute> attributes = attrSearch.searchByDeviceTypeId(deviceTypeId);
		Properties extendedAttrbutes = null;
		if (attributes != null && attributes.size() > 0) {
			extendedAttrbutes = new Properties();
			// Attributes are added in the map's iteration order; if two have the same name, the
			// value added last replaces the earlier one.
			for (TklmDeviceTypeAttribute attr : attributes.values()) {
				String attrName = attr.getAttributeName();
				String attrValue = attr.getAttributeValue();
				extendedAttrbutes.setProperty(attrName, attrValue);
			}
		}

		return extendedAttrbutes;
    }
	

	/**
	 * Builds the AND filter for template searches. A UUID other than -1 wins and the other fields
	 * are ignored; otherwise each set field adds one condition.
	 */
	private NamedParameters getNamedParametersMap(KLMDeviceType searchTemplate) {
        final String methodName = "getNamedParametersMap(searchTemplate)";
		debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap(searchTemplate)", new Object[]{searchTemplate});

        NamedParameters np = new NamedParameters();
		int deviceTypeId = searchTemplate.getInstanceId();
		// -1 marks an unset id. For example, a template with id 7 and name "A" filters on UUID = 7
		// alone, because this branch returns before the name is looked at.
		if (deviceTypeId != -1) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "UUID=" + deviceTypeId);
			np.addParam("UUID", deviceTypeId);
			debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(searchTemplate)", "UUID specified - other parameters will not be used.");
			return np;
		}
		String name = searchTemplate.getName();
		// Null strings mean unset, so a template with name "A", role name null and version 3
		// yields NAME = "A" AND VERSION = 3.
		if (name != null) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "name=" + name);
			np.addParam("NAME", name);
		}
		String  roleName= searchTemplate.getRoleName();
		if (roleName!= null) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "roleName=" + roleName);
			np.addParam("ROLE_NAME", roleName);
		}
		int baseDeviceFamily = searchTemplate.getBaseDeviceFamily();
		// Numeric fields count as set when they are 0 or more, so a base family of 0 adds a
		// condition while -1 leaves it out.
		if (baseDeviceFamily > -1) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "baseDeviceFamily=" + baseDeviceFamily);
			np.addParam("BASE_FAMILY_ID", baseDeviceFamily);
		}
		int version = searchTemplate.getVersion();
		if (version > -1) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "version=" + version);
			// When no field is set the returned parameters are empty; what Search does with an
			// empty filter is decided there.
			np.addParam("VERSION", searchTemplate.getVersion());
		}

		debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(searchTemplate)", np);
		return np;
	}
}
