/*
 * Reads device rows from the KMT_DEVICE table into KLMDevice objects and attaches to each the IDs
 * of the groups it belongs to. The template searches turn the set fields of a template device into
 * an AND filter via getNamedParametersMap, hand it to Search together with resolved device-type
 * IDs, and then pass the ResultSet to processResultSet. processResultSet maps the columns and
 * closes both the result set and its statement. Each mapped device is then looked up in
 * GroupMemberSearch by UUID so its group IDs can be set. lookup and lookupForUpdate fetch a single
 * row by UUID and throw ObjectDoesNotExistException when no row comes back.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Package-private, so only classes in this DAO package can call it; an instance carries nothing
 * but a debug handle, so a fresh instance behaves the same as a shared one.
 */
class DeviceMetaDataSearch {

    /**
     * Passed as the class argument of every debug entry, exit and trace call below.
     */
    private static final String CLASS_NAME = DeviceMetaDataSearch.class.getName();
    /**
     * Component name given as the first argument to every debug call in this class.
     */
    private static final String klmstoreapi = "klmstoreapi";
    private final KMSDebug debug = KMSDebug.getDebug();

  /**
   * Lookup a device based on a search template. <br>
   * 
   * @param deviceSearchTemplate The device search template.
   * @return A collection of devices, or null if no device matches.
   * @throws TklmDataStoreException If an error occurs accessing the database.
   */
  public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate,
                                                String[] deviceTypeNames)
      throws TklmDataStoreException {
    String methodName = "lookupByTemplate()";
    KLMDevice device = null;
   // Singleton used inside the loop below for one extra group-member query per matched device.
   GroupMemberSearch gmSearch = GroupMemberSearch.getInstance();

    debug.entry(klmstoreapi, CLASS_NAME, methodName);

    // Set the parameters for the device template.
    Search search = new Search();
    // If the template has a UUID, this filter holds only that UUID and every other template field
    // is ignored.
    NamedParameters np = getNamedParametersMap(deviceSearchTemplate);

    // Search the DB for matching devices.
    int[] deviceTypeIds = DeviceTypeEntity.getDeviceTypeIds(deviceTypeNames);
    // The device-type IDs resolved from the names go to Search alongside the named parameters,
    // keyed to the DEVICETYPE column, so both restrictions apply to the same query.
    ResultSet rs =
        search.searchByANDFilter("KMT_DEVICE", "", np, deviceTypeIds,
                                 "DEVICETYPE");
    // The result set is closed inside processResultSet, so rs must not be used after this call.
    Collection<KLMDevice> retDevices = processResultSet(rs);

    // No match gives null here, not an empty collection as searchAll returns, so callers must
    // null-check.
    if ((retDevices == null) || (retDevices.size() == 0)) {
        debug.exit(klmstoreapi, CLASS_NAME, methodName, "The search criteria does not match any device.");
      return null;
    } else {
    	
    	if (retDevices != null && retDevices.size() > 0) {
    	      Iterator<KLMDevice> it = retDevices.iterator();
    		  while (it.hasNext()){
    			  // Reset for every device and created only when a non-null member is found, so a
    			  // device in no group gets null group IDs, whereas lookup gives it an empty list.
    			  List<String> groupIds = null;
    			  device = it.next();
    			  // Costs one query per device, so a result of 50 devices means 51 queries in
    			  // total.
    			  Collection<TklmGroupMember> groupMembers = gmSearch.searchByMemberId(device.getDeviceUuid());
    			  if(groupMembers != null) {
    				  Iterator<TklmGroupMember> iter = groupMembers.iterator();
        			  while(iter.hasNext()) {
        				  TklmGroupMember groupMember = iter.next();
        				  if (groupMember != null) {
        					  if(groupIds == null) {
        						  groupIds = new ArrayList<String>();
        					  }
        					  groupIds.add(groupMember.getGroupId());
        				  }
            		  }
    			  } 
    			  // Called even when groupIds is still null, which leaves the device with null
    			  // group IDs.
    			  device.setGroupIDs(groupIds);
    		  }
    	}
      debug.exit(klmstoreapi, CLASS_NAME, methodName, retDevices);
      return retDevices;
    }
  }

  /**
   * Lookup a device based on a search template. <br>
   * 
   * @param deviceSearchTemplate The device search template.
   * @return A collection of devices, or null if no device matches.
   * @throws TklmDataStoreException If an error occurs accessing the database.
   */
  public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate,
                                                String[] deviceTypeNames, int offset, int count)
      throws TklmDataStoreException {
    String methodName = "lookupByTemplate()";
    KLMDevice device = null;
   GroupMemberSearch gmSearch = GroupMemberSearch.getInstance();

    debug.entry(klmstoreapi, CLASS_NAME, methodName);

    // Set the parameters for the device template.
    Search search = new Search();
    NamedParameters np = getNamedParametersMap(deviceSearchTemplate);

    // Search the DB for matching devices.
    int[] deviceTypeIds = DeviceTypeEntity.getDeviceTypeIds(deviceTypeNames);
    // Same as the unpaged search except that offset and count are handed to Search to limit which
    // rows come back.
    ResultSet rs =
        search.searchByANDFilter("KMT_DEVICE", "", np, deviceTypeIds,
                                 "DEVICETYPE",
                                 offset, count);
    Collection<KLMDevice> retDevices = processResultSet(rs);

    if ((retDevices == null) || (retDevices.size() == 0)) {
        debug.exit(klmstoreapi, CLASS_NAME, methodName, "The search criteria does not match any device.");
      return null;
    } else {
    	
    	if (retDevices != null && retDevices.size() > 0) {
    	      Iterator<KLMDevice> it = retDevices.iterator();
    		  while (it.hasNext()){
    			  // Group ID enrichment works exactly as in the unpaged overload, with null group
    			  // IDs for devices in no group.
    			  List<String> groupIds = null;
    			  device = it.next();
    			  Collection<TklmGroupMember> groupMembers = gmSearch.searchByMemberId(device.getDeviceUuid());
    			  if(groupMembers != null) {
    				  Iterator<TklmGroupMember> iter = groupMembers.iterator();
        			  while(iter.hasNext()) {
        				  TklmGroupMember groupMember = iter.next();
        				  if (groupMember != null) {
        					  if(groupIds == null) {
        						  groupIds = new ArrayList<String>();
        					  }
        					  groupIds.add(groupMember.getGroupId());
        				  }
            		  }
    			  } 
    			  device.setGroupIDs(groupIds);
    		  }
    	}
      debug.exit(klmstoreapi, CLASS_NAME, methodName, retDevices);
      return retDevices;
    }
  }
  
  public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate,
                                                String[] deviceTypeNames, int offset, int count, String sortCol, 
                                                Map filters, boolean needCount, CountHolder cntHolder)
      throws TklmDataStoreException {
	  // With neither a sort column nor filters, this delegates to the paged overload, which does
	  // not receive needCount or cntHolder.
	  if(sortCol == null && filters == null) {
		  return searchByTemplate(deviceSearchTemplate, deviceTypeNames, offset, count);
	  }
	  
    String methodName = "lookupByTemplate()";
    KLMDevice device = null;
   GroupMemberSearch gmSearch = GroupMemberSearch.getInstance();

    debug.entry(klmstoreapi, CLASS_NAME, methodName);

    // Set the parameters for the device template.
    Search search = new Search();
    NamedParameters np = getNamedParametersMap(deviceSearchTemplate);

    // Search the DB for matching devices.
    int[] deviceTypeIds = DeviceTypeEntity.getDeviceTypeIds(deviceTypeNames);
    // Sort column, filter map, needCount flag and the count holder are all handed straight to
    // Search; this method reads none of them itself.
    ResultSet rs =
        search.searchByANDFilter("KMT_DEVICE", "", np, deviceTypeIds,
                                 "DEVICETYPE",
                                 offset, count, sortCol, filters, needCount, cntHolder);
    Collection<KLMDevice> retDevices = processResultSet(rs);

    if ((retDevices == null) || (retDevices.size() == 0)) {
        debug.exit(klmstoreapi, CLASS_NAME, methodName, "The search criteria does not match any device.");
      return null;
    } else {
    	
    	if (retDevices != null && retDevices.size() > 0) {
    	      Iterator<KLMDevice> it = retDevices.iterator();
    		  while (it.hasNext()){
    			  List<String> groupIds = null;
    			  device = it.next();
    			  // One group-member query per returned device, as in the other template searches.
    			  Collection<TklmGroupMember> groupMembers = gmSearch.searchByMemberId(device.getDeviceUuid());
    			  if(groupMembers != null) {
    				  Iterator<TklmGroupMember> iter = groupMembers.iterator();
        			  while(iter.hasNext()) {
        				  TklmGroupMember groupMember = iter.next();
        				  if (groupMember != null) {
        					  if(groupIds == null) {
        						  groupIds = new ArrayList<String>();
        					  }
        					  groupIds.add(groupMember.getGroupId());
        				  }
            		  }
    			  } 
    			  device.setGroupIDs(groupIds);
    		  }
    	}
      debug.exit(klmstoreapi, CLASS_NAME, methodName, retDevices);
      return retDevices;
    }
  }
  
  public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate,
          String[] deviceTypeNames, int offset, int count, String sortCol, 
          Map filters, boolean needCount, CountHolder cntHolder, boolean caller)
		  throws TklmDataStoreException {
		  // Same fallback as above; caller, needCount and cntHolder are all dropped on that path.
		  if(sortCol == null && filters == null) {
			  return searchByTemplate(deviceSearchTemplate, deviceTypeNames, offset, count);
		  }
		  
		String methodName = "lookupByTemplate()";
		KLMDevice device = null;
		GroupMemberSearch gmSearch = GroupMemberSearch.getInstance();
		
		debug.entry(klmstoreapi, CLASS_NAME, methodName);
		
		// Set the parameters for the device template.
		Search search = new Search();
		NamedParameters np = getNamedParametersMap(deviceSearchTemplate);
		
		// Search the DB for matching devices.
		int[] deviceTypeIds = DeviceTypeEntity.getDeviceTypeIds(deviceTypeNames);
		// The caller flag is handed to Search unchanged and has no other use in this method.
		ResultSet rs =
		search.searchByANDFilter("KMT_DEVICE", "", np, deviceTypeIds,
		  "DEVICETYPE",
		  offset, count, sortCol, filters, needCount, cntHolder, caller);
		Collection<KLMDevice> retDevices = processResultSet(rs);
		
		if ((retDevices == null) || (retDevices.size() == 0)) {
			debug.exit(klmstoreapi, CLASS_NAME, methodName, "The search criteria does not match any device.");
			return null;
		} else {
		
		if (retDevices != null && retDevices.size() > 0) {
		Iterator<KLMDevice> it = retDevices.iterator();
		while (it.hasNext()){
		List<String> groupIds = null;
		device = it.next();
		// Group IDs are collected per device with the same null-when-none rule as the other
		// overloads.
		Collection<TklmGroupMember> groupMembers = gmSearch.searchByMemberId(device.getDeviceUuid());
		if(groupMembers != null) {
		Iterator<TklmGroupMember> iter = groupMembers.iterator();
		while(iter.hasNext()) {
		TklmGroupMember groupMember = iter.next();
		if (groupMember != null) {
		  if(groupIds == null) {
		      groupIds = new ArrayList<String>();
		  }
		  groupIds.add(groupMember.getGroupId());
		  }
		}
		} 
		device.setGroupIDs(groupIds);
		}
		}
		debug.exit(klmstoreapi, CLASS_NAME, methodName, retDevices);
		  return retDevices;
		}
}

  /**
   * Lookup a device based on the device ID/UUID.
   * 
   * @param deviceId The device ID/UUID
   * @return A <code>KLMDevice</code> object for the device ID/UUID, or null if the device ID/UUID
   *         is null.
   * @throws TklmDataStoreException If an error occurs accessing the database or there's no device
   *         with the specified device ID/UUID.
   */
  public KLMDevice lookup(String deviceId)
      throws TklmDataStoreException {
    String methodName = "lookup (DeviceId)";
    debug.entry(klmstoreapi, CLASS_NAME, methodName, new Object[]{deviceId});
   GroupMemberSearch gmSearch = GroupMemberSearch.getInstance();
   // Created before the search, so a found device always gets a non-null list, empty when it
   // belongs to no group.
   List<String> groupIds = new ArrayList<String>();
    // A null ID returns null at once, without the debug exit call and without querying.
    if (deviceId == null) {
      return null;
    }

    Search search = new Search();
    // Exact match on the UUID column; if several rows come back, only the first is used below.
    ResultSet rs = search.searchByName("KMT_DEVICE", "", "UUID", deviceId);
    Collection<KLMDevice> retDevices = processResultSet(rs);
    KLMDevice device = null;

    if (retDevices.size() > 0) {
      device = retDevices.iterator().next();
      Collection<TklmGroupMember> groupMembers = gmSearch.searchByMemberId(device.getDeviceUuid());
      if(groupMembers != null) {
		  Iterator<TklmGroupMember> it = groupMembers.iterator();

		  while(it.hasNext()) {
			  TklmGroupMember groupMember = it.next();
			  if (groupMember != null) {
					  groupIds.add(groupMember.getGroupId());
			  }
		  }
      } 
      device.setGroupIDs(groupIds);
    }

    // Reached with null only when the query returned no row, so a non-null ID yields either a
    // device or this exception, never null.
    if (device == null) {
      ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
      odnee.setObjectUUID(deviceId);
      odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
      throw odnee;
    }
    debug.exit(klmstoreapi, CLASS_NAME, methodName, device);
    return device;
  }
  /**
   * This method looks up for all device objects in the database.
   * 
   * @return A collection of devices (can be a 0-size collection).
   * @throws TklmDataStoreException If an error occurs accessing the database.
   */
  public Collection<KLMDevice> searchAll()
      throws TklmDataStoreException {
    String methodName = "searchAll()";
    KLMDevice device = null;
    debug.entry(klmstoreapi, CLASS_NAME, methodName);
   GroupMemberSearch gmSearch = GroupMemberSearch.getInstance();
    Search search = new Search();
    // Pending devices are included in the returned collection; they are only skipped for group
    // enrichment below.
    ResultSet rs = search.searchAll("KMT_DEVICE", "");
    Collection<KLMDevice> devices = processResultSet(rs);
    if(devices != null && devices.size() > 0) {
		  Iterator<KLMDevice> it = devices.iterator();
		  while (it.hasNext()){
			  List<String> groupIds = null;
			  device = it.next();
			  // A pending device keeps whatever group IDs the new KLMDevice starts with, because
			  // no group query is made for it.
			  if(device.isPending()){
				  continue;
			  }
			  Collection<TklmGroupMember> groupMembers = gmSearch.searchByMemberId(device.getDeviceUuid());
			  if(groupMembers != null) {
				  Iterator<TklmGroupMember> iter = groupMembers.iterator();
    			  while(iter.hasNext()) {
    				  TklmGroupMember groupMember = iter.next();
    				  if (groupMember != null) {
    					  if(groupIds == null) {
    						  groupIds = new ArrayList<String>();
    					  }
    					  groupIds.add(groupMember.getGroupId());
    				  }
        		  }
			  } 
			  device.setGroupIDs(groupIds);
		  }
    }
    // processResultSet builds its collection up front, so devices is never null here even when the
    // table is empty.
    debug.exit(klmstoreapi, CLASS_NAME, methodName, "Number of devices found: " + devices.size());
    return devices;
  }
  /**
   * Process a result of a device search. It will transform that data returned from the DB into
   * KLM objects.
   * 
   * @param rs
   *          The result set returned from a search query.
   * @return A collection of <code>KLMDevice</code> objects that match the search parameters.
   * @throws TklmStoreSqlException If an SQL error occurs.
   */
  private Collection<KLMDevice> processResultSet(ResultSet rs) throws TklmStoreSqlException {
    String methodName = "processResultSet(rs)";
    debug.entry(klmstoreapi, CLASS_NAME, methodName);
    KLMDevice klmDevice = null;
    // Stays empty when the query returns no rows, so callers get a 0-size collection rather than
    // null.
    Collection<KLMDevice> klmDevices = new ArrayList<KLMDevice>();
    try {
      while (rs.next()) {
        klmDevice = new KLMDevice();
        // Columns are read by name, so the query built by Search must select all of these from
        // KMT_DEVICE.
        klmDevice.setDeviceUuid(rs.getString("UUID"));
        klmDevice.setDescription(rs.getString("DESCRIPTION"));
        klmDevice.setDeviceType(rs.getInt("DEVICETYPE"));
        klmDevice.setSymAlias(rs.getString("SYMALIAS"));
        klmDevice.setDeviceCertificate(rs.getBytes("DEVICECERT"));
        klmDevice.setKeyAlias1(rs.getString("KEYALIAS1"));
        klmDevice.setKeyAlias2(rs.getString("KEYALIAS2"));
        klmDevice.setSerialNumber(rs.getString("SERIALNO"));
        klmDevice.setVersion(rs.getInt("VERSION"));
        klmDevice.setWwn(rs.getString("WWN"));
        klmDevice.setOrigDeviceType(rs.getInt("ORIGDEVICETYPE"));
        // Set only for a non-null column, so a device with no text keeps KLMDevice's default
        // value.
        if (rs.getString("DEVICETEXT") != null) {
          klmDevice.setDeviceText(rs.getString("DEVICETEXT"));
        }
        // JDBC getInt returns 0 for SQL NULL, so a NULL DEVICEPENDING reads as not pending; any
        // non-zero value, for example 1 or 2, reads as pending.
        if (rs.getInt("DEVICEPENDING") == 0) {
          klmDevice.setPending(false);
        } else {
          klmDevice.setPending(true);
        }
        // getDate is used only as a null test; the full Timestamp is then read and converted by
        // MachineDevice.convertToDate.
        if (rs.getDate("DEVICEPENDINGDATE") != null) {
          Timestamp ts = rs.getTimestamp("DEVICEPENDINGDATE");
          klmDevice.setPendingDate(MachineDevice.convertToDate(ts));
        }
        klmDevices.add(klmDevice);
      }// end of while
    } catch (SQLException sqlException) {
      // Mapping errors go to the shared handler; rows read before the error stay in the collection
      // if control returns here.
      Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
    } finally {
      try {
        if (rs != null) {
          // The statement has to be fetched before rs.close(), because per JDBC calling
          // getStatement on a closed result set throws SQLException.
          rs.getStatement().close();
          rs.close();
          rs = null;
        }
      } catch (SQLException sqlException) {
        // Close errors are routed through the same handler as query errors, unlike
        // lookupForUpdate, which drops them.
        Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
      }
    }
    debug.exit(klmstoreapi, CLASS_NAME, methodName,
               "Number of devices found: " + klmDevices.size());
    return klmDevices;
  }
  /**
   * Get a <code>NamedParameters</code> object for a device template. The parameters could be used
   * to set the query parameters.
   * 
   * @param deviceSearchTemplate The device search template.
   * @return The <code>NamedParameters</code> object for the template.
   */
  private NamedParameters getNamedParametersMap(KLMDevice deviceSearchTemplate) {
    String methodName = "getNamedParametersMap(deviceSearchTemplate)";
    debug.entry(klmstoreapi, CLASS_NAME, methodName, new Object[]{deviceSearchTemplate});
    NamedParameters np = new NamedParameters();
    // A UUID short-circuits the whole template: only UUID is matched and even DEVICEPENDING is not
    // added.
    if (deviceSearchTemplate.getDeviceUuid() != null) {
      String uuid = deviceSearchTemplate.getDeviceUuid();
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "UUID=" + uuid);
      np.addParam("UUID", deviceSearchTemplate.getDeviceUuid());
      debug.exit(klmstoreapi, CLASS_NAME, methodName, "UUID specified-Other parameters will not be used.");
      return np;
    }

    // Add the certificate alias
    if (deviceSearchTemplate.getSymAlias() != null) {
      String certAlias = deviceSearchTemplate.getSymAlias();
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "Certificate alias=" + certAlias);
      np.addParam("SYMALIAS", certAlias);
    }

    // Add the device certificate
    if (deviceSearchTemplate.getDeviceCertificate() != null) {
      byte[] deviceCert = deviceSearchTemplate.getDeviceCertificate();
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "Device certificate=" + deviceCert);
      np.addParam("DEVICECERT", deviceCert);
    }

    // Add the device type
    if (deviceSearchTemplate.getDeviceType() > -1) {
      int deviceType = deviceSearchTemplate.getDeviceType();
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "Device type=" + deviceType);
      np.addParam("DEVICETYPE", deviceType);
    }

    // Add the device original type
    if (deviceSearchTemplate.getOrigDeviceType() > -1) {
      int deviceOringType = deviceSearchTemplate.getOrigDeviceType();
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "Device originaltype=" + deviceOringType);
      np.addParam("ORIGDEVICETYPE", deviceOringType);
    }

    // Add the device alias1
    if (deviceSearchTemplate.getKeyAlias1() != null) {
      String keyAlias1 = deviceSearchTemplate.getKeyAlias1();
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "Key alias 1=" + keyAlias1);
      np.addParam("KEYALIAS1", keyAlias1);
    }

    // Add the device alias2
    if (deviceSearchTemplate.getKeyAlias2() != null) {
      String keyAlias2 = deviceSearchTemplate.getKeyAlias2();
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "Key alias 2=" + keyAlias2);
      np.addParam("KEYALIAS2", keyAlias2);
    }

    // Add the device SerialNumber
    if (deviceSearchTemplate.getSerialNumber() != null) {
      String serialNumber = deviceSearchTemplate.getSerialNumber();
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "Serial number=" + serialNumber);
      np.addParam("SERIALNO", serialNumber);
    }
    
    // Add the device wwn
    if (deviceSearchTemplate.getWwn() != null) {
    	String wwn = deviceSearchTemplate.getWwn();
    	debug.trace(klmstoreapi, CLASS_NAME, methodName, "WWN=" + wwn);
    	np.addParam("WWN", wwn);
    }

    // Add the device Version
    if (deviceSearchTemplate.getVersion() > -1) {
      int version = deviceSearchTemplate.getVersion();
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "version=" + version);
      np.addParam("VERSION", deviceSearchTemplate.getVersion());
    }

    // Add the deviceText
    if (deviceSearchTemplate.getDeviceText() != null) {
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "DeviceText=" + deviceSearchTemplate.getDeviceText());
      np.addParam("DEVICETEXT", deviceSearchTemplate.getDeviceText());
    }

    // Without a UUID this flag is always added, so a template whose pending flag is false matches
    // only rows with DEVICEPENDING 0, never pending devices.
    if (deviceSearchTemplate.isPending()) {
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "Pending=true");
      int devPending = 1;
      np.addParam("DEVICEPENDING", devPending);
    } else {
      debug.trace(klmstoreapi, CLASS_NAME, methodName, "Pending=false");
      int devPending = 0;
      np.addParam("DEVICEPENDING", devPending);
    }

    debug.exit(klmstoreapi, CLASS_NAME, methodName);
    return np;
  }
  /**
   * Fetches a single device by UUID through Search.lookupForUpdate and returns it holding only its
   * UUID and version; null input returns null and a missing row throws
   * ObjectDoesNotExistException.
   */
  public KLMDevice lookupForUpdate(String uuid)
      throws TklmDataStoreException {

    String methodName = "lookupDeviceForUpdate (String)";
    debug.entry(klmstoreapi, CLASS_NAME, methodName, new Object[]{uuid});

    // Returns before any query and without the debug exit call.
    if (uuid == null) {
      return null;
    }

    Search search = new Search();
    // The row comes from Search.lookupForUpdate rather than a plain name search; only the first
    // row is read.
    ResultSet rs = search.lookupForUpdate("KMT_DEVICE", "", uuid);

    KLMDevice device = null;
    try {
      if (rs.next()) {
        device = processForUpdateRow(rs);
      } else {
        // The exit trace is written before the exception is thrown, so the debug log shows a
        // matching exit for this path.
        debug.exit(klmstoreapi, CLASS_NAME, methodName, "Device with uuid " + uuid
                                                               + "does not exist.");
        ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
        odnee.setObjectUUID(uuid);
        odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
        throw odnee;
      }
    } catch (SQLException sqlException) {
      // SQL errors go to the shared handler; if it returns normally, device stays null.
      Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
    } finally {
      try {
        if (rs != null) {
          rs.getStatement().close();
          rs.close();
        }
      } catch (SQLException e) {}
      // Set after the inner try so the reference is cleared even when closing fails.
      rs = null;
    }

    // device.toString() needs a non-null device, so this line relies on one having been read
    // above.
    debug.exit(klmstoreapi, CLASS_NAME, methodName, device.toString());
    return device;
  }
  /**
   * Maps only UUID and VERSION; every other field of the returned device keeps KLMDevice's
   * default, so it must not be used as a full device.
   */
  private KLMDevice processForUpdateRow(ResultSet rs)
      throws SQLException {
    String methodName = "processForUpdateRow(ResultSet)";

    KLMDevice device = new KLMDevice();
    device.setDeviceUuid(rs.getString("UUID"));
    device.setVersion(rs.getInt("VERSION"));

    debug.exit(klmstoreapi, CLASS_NAME, methodName, "UUID=" + device.getDeviceUuid() + ",Version="
                                                           + device.getVersion());
    return device;
  }
}
