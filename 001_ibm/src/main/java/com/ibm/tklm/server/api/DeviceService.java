package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.DeviceServiceSpi;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Service interface for operations on devices
 * 
 */
public class DeviceService implements KLMService {

	/**
	 * Set only by the constructor. All overloads below share this one implementation.
	 */
	private DeviceServiceSpi spi;
	
	/**
	 * Package-private constructor so users are forced to use the factory
	 */
	DeviceService(DeviceServiceSpi spi) {
		this.spi = spi;
	}

	/**
	 * Add a new device to the system.<br>
	 * <b>Note</b>: All devices must be assigned to a device type
	 * 
	 * @param session
	 *            user session object to use for the command execution
	 * @param deviceSerialNumber
	 *            serial number of the new device
	 * @param deviceType
	 *            device type of the new device
	 * @param attributeTypes An array of the attributes/columns to be modified
	 * @param attributeValues An array of the values for the attributes to be modified. This array has to be the same size as the previous one
	 * @return true if successful, otherwise false
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 */
	public boolean addDevice(KLMUserSession session, String deviceSerialNumber,
			String deviceType, String[] attributeTypes, Object[] attributeValues) throws KLMException {
		// attributeTypes and attributeValues are index-paired. The value at position i applies to
		// the attribute at position i, so both arrays must have the same length.
		return spi.addDevice(session, deviceSerialNumber, deviceType, attributeTypes, attributeValues);
	}

	/**
	 * Delete an existing device from the server<br>
	 * <b>Note</b>: All devices must be assigned to a device type
	 * 
	 * @param session
	 *            user session object to use for the command execution
	 * @param deviceUuid
	 *            uuid of the device to be deleted
	 * @return true if successful, otherwise false
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 */
	public boolean deleteDevice(KLMUserSession session, String deviceUuid) throws KLMException {
		// The device is identified by uuid, not by name. renameDevice is the method that works by
		// name.
		return spi.deleteDevice(session, deviceUuid);
	}

	/**
	 * Lists existing devices that have the specified attributes. If a null Map is passed all existing devices are returned.<br>
	 * <b>Note</b>: All devices must be assigned to a device type so deviceType information is required
	 * 
	 * @param session
	 *            user session object to use for the command execution
	 * @param attributes A Map containing attribute/value pairs. If the map contains more than one entry they are considered to be "and" together
	 * @param deviceType The string that identifies the device type
	 * @return collection of devices with matching attributes
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDevice
	 */
	public Collection<KLMDevice> listDevices(KLMUserSession session,
			java.util.Map<String, Object> attributes, final String deviceType) throws KLMException {
		// A null map returns every device of deviceType. Multiple entries are combined with AND,
		// not OR.
		return spi.listDevices(session, attributes, deviceType);
	}

	/**
	 * List existing devices that have the specified attributes. If a null array is passed all existing devices are returned.<br>
	 * <b>Note</b>: All devices must be assigned to a device type so a deviceType information is required
	 * 
	 * @param session
	 *            user session object to use for the command execution
	 * @param a_attributeTypes An array of the attributes/columns to be searched for. example of attributeTypes = {"dbnumber", "deviceAdmin"}
	 * @param a_attributeValues An array of the values for the attributes to be searched. example of attributeTypes = {0, "<any_admin>"}.
	 * @param deviceType The string that identifies the device type
	 * @return collection of devices with matching attributes
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDevice
	 */
	public Collection<KLMDevice> listDevices(KLMUserSession session,
			String a_attributeTypes[], Object a_attributeValues[], final String deviceType) throws KLMException {
		// The arrays are index-paired like addDevice's. A null array returns every device of
		// deviceType.
		return spi.listDevices(session, a_attributeTypes, a_attributeValues, deviceType);
	}

	/**
	 * List existing devices of a device type.<br>
	 * <b>Note</b>: All devices must be assigned to a device type so a deviceType information is required
	 * 
	 * @param session
	 *            user session object to use for the command execution
	 * @param deviceType The string that identifies the device type
	 * @return collection of devices with matching device type
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDevice
	 */
	public Collection<KLMDevice> listDevices(KLMUserSession session,
			String deviceType) throws KLMException {
		return spi.listDevices(session, deviceType);
	}

	/**
	 * Lists devices of a device type using the input parameters as paging data
	 * 
	 * @param session session to be used for the query
	 * @param deviceType Device type for which we need to retrieve data
	 * @param offset Input offset for paging mechanism
	 * @param count Input count of rows for paging mechanism.
	 * @return partial list of Devices of the input device type and the input paging arguments.
	 * @throws com.ibm.tklm.common.exception.KLMException if the user does not have access
	 * @see com.ibm.tklm.common.vobjects.KLMDevice
	 */
	public Collection<KLMDevice> listDevices(KLMUserSession session, String deviceType, int offset, int count) throws KLMException {
		// Offset and count are handed to the spi as-is. This class does not range-check them.
		return spi.listDevices(session, deviceType, offset, count);
	}

	/**
	 * Lists devices of a device type using the input parameters as paging data
	 * 
	 * @param userSession session to be used for the query
	 * @param deviceType Device type for which we need to retrieve data
	 * @param offset Input offset for paging mechanism
	 * @param count Input count of rows for paging mechanism.
	 * @param sortIndex column number to use for sorting the query
	 * @param filters filters to apply on the query parameters map of <column number, string to search>
	 * @param needCount Whether to return pageLength only or the total count of query (including the
	 *                  elements that don't satisfy the paging, sort and filter restriction
	 * @param cntHolder how to use needCount parameter to return the total count of query
	 * @return partial list of Devices of the input device type and the input paging arguments.
	 * @throws com.ibm.tklm.common.exception.KLMException if the user does not have access
	 * @see com.ibm.tklm.common.vobjects.KLMDevice
	 */
	public Collection<KLMDevice> listDevices(KLMUserSession userSession, String deviceType, int offset, int count,
								   String sortIndex, 
								   java.util.Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException {
		// When needCount is set, the total row count is reported through cntHolder rather than the
		// return value. The returned collection holds only the requested page.
		return spi.listDevices(userSession, deviceType, offset, count, sortIndex, filters, needCount, cntHolder);
	}

	/**
	 * Updates an existing device<br>
	 * <b>Note</b>: All devices must be assigned to a device type
	 * 
	 * @param session
	 *            user session object to use for the command execution
	 * @param deviceUuid "The uuid of an existing device"
	 * @param a_attributeTypes An array of the attributes/columns to be modified
	 * @param a_attributeValues An array of the values for the attributes to be modified. This array has to be the same size as the previous one
	 * @return true if successful, otherwise false
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see #updateDevice(KLMUserSession, String, KLMDevice)
	 * @see com.ibm.tklm.common.vobjects.KLMDevice
	 */
	public boolean updateDevice(KLMUserSession session, String deviceUuid, String a_attributeTypes[],
			Object a_attributeValues[]) throws KLMException {
		// The arrays are index-paired and must be the same length. Only the listed attributes are
		// passed for update.
		return spi.updateDevice( session, deviceUuid, a_attributeTypes, a_attributeValues);
	}
	
	/**
	 * Updates an existing device using the specified new device object template<br>
	 * <b>Note</b>: All devices must be assigned to a device type
	 * 
	 * @param session
	 *            user session object to use for the command execution
	 * @param deviceUuid "The uuid of an existing device"
	 * @param newDeviceAttrs an object of KLMDevice interface representing the new values of the attributes to be updated
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see #updateDevice(KLMUserSession, String, String[], Object[])
	 * @see com.ibm.tklm.common.vobjects.KLMDevice
	 * 
	 */
	public void updateDevice(KLMUserSession session, String deviceUuid, KLMDevice newDeviceAttrs) throws KLMException  {
		// Unlike the array overload, this returns nothing, so failures are reported only as
		// KLMException.
		spi.updateDevice( session, deviceUuid, newDeviceAttrs);
	}

	/**
	 * Rename an existing device to a new device name<br>
	 * <b>Note</b>: All devices must be assigned to a device type
	 * 
	 * @param session
	 *            user session object to use for the command execution
	 * @param oldName
	 *            The old name of an existing device
	 * @param newName A New Device Name
	 * @return true if successful, otherwise false
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDevice
	 */
	public boolean renameDevice(KLMUserSession session, String oldName, String newName) throws KLMException {
		// Works by device name, unlike updateDevice and deleteDevice, which take a uuid.
		return spi.renameDevice( session, oldName, newName);
	}

	/**
	 * Gets an existing device by its uuid<br>
	 * <b>Note</b>: All devices must be assigned to a device type
	 * 
	 * @param session
	 *            user session object to use for the command execution
	 * @param deviceUuid The uuid of the device you'd like to search for.
	 * @return A KLMDevice object of the device that has the matching uuid, or null
	 *         if no devices with the matching uuid are found
	 *         
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDevice 
	 */
	public KLMDevice getDeviceByUuid(KLMUserSession session, String deviceUuid)
			throws KLMException {
		// A missing uuid yields null rather than an exception, so callers must null-check.
		return spi.getDeviceByUuid( session, deviceUuid);
	}
	
	/**
	 * Gets the specified device entry
	 * 
	 * @param session
	 *            authenticated session to use for executing the command
	 * @param deviceSerialNumber serial number of the device to query
	 * @return object of the specified system resource entry
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 */
	public Object getDeviceEntry(KLMUserSession session, String deviceSerialNumber) throws KLMException {
		// Returns Object, so callers cast it to the device entry.
		return spi.getDeviceEntry(session, deviceSerialNumber);
	}
	
	/**
	 * Searches through device audit records based on the provided audit object<br>
	 * <b>Note</b>: All devices must be assigned to a device type
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param KLMDeviceAudit_criteria object of KLMDeviceAudit interface representing the search criteria for the command execution
	 * 
	 * @return collection of audit records for the device
	 * 
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceAudit
	 * @see com.ibm.tklm.common.vobjects.KLMDevice
	 */
	public Collection<KLMDeviceAudit> searchDeviceAudit (KLMUserSession userSession, KLMDeviceAudit KLMDeviceAudit_criteria) throws KLMException {
		return spi.searchDeviceAudit(userSession, KLMDeviceAudit_criteria);
	}

	/**
	 * Gets 'count' wise audit records for a specific device after searching through using
	 * the provided device audit object
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param KLMDeviceAudit_criteria object of KLMDeviceAudit interface representing the search criteria for the command execution
	 * @param offset Defines where to start getting the top entries from.  An offset of zero means to get the most recent entry record, an offset of 1 means to start from the second most recent entry, etc.
	 * @param count The maximum number of entries to be returned from an offset (startEntry). 
	 * @return A collection of KLMDeviceAudit objects for the device.
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceAudit
	 */
	public Collection<KLMDeviceAudit> searchDeviceAudit (KLMUserSession userSession, KLMDeviceAudit KLMDeviceAudit_criteria, int offset, int count) throws KLMException {
		// Offset 0 is the most recent record, and offset 1 starts from the second most recent.
		// Count caps how many records come back from that point.
		return spi.searchDeviceAudit(userSession, KLMDeviceAudit_criteria, offset, count);
	}
	
	/**
	 * Gets a count of audit records for a specific device
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param KLMDeviceAudit_criteria object of KLMDeviceAudit interface representing the search criteria for the command execution
	 * 
	 * @param outputCount When Integer-> getCount() returns 1: row exists 0: row does not exist. When Integer-> getCount() returns -1, specifies that output is the list of KLMDevice attributes for the row under consideration.
	 * @return A count of audit records for the device
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceAudit
	 */
	public Collection<KLMDeviceAudit> searchDeviceAudit (KLMUserSession userSession, KLMDeviceAudit KLMDeviceAudit_criteria, Integer outputCount) throws KLMException {
		// outputCount selects the mode: 1 or 0 reports whether a row exists, and -1 returns the
		// device attributes for the row.
		return spi.searchDeviceAudit(userSession, KLMDeviceAudit_criteria, outputCount);
	}
	
	/**
	 * Retrieves the latest device audit entry for each distinct device matched with the input serialNumber in the Audit Object and the output collection has the deviceAttributes as well
	 * 
	 * @param userSession
	 *            authenticated session to use for executing the command
	 * @param serialNumber serial number of the device
	 * 
	 * @return A Collection of Latest Audit Entries by Serial Number.
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceAudit
	 */
	public Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(
			KLMUserSession userSession, final String serialNumber) throws KLMException {
		// Returns one entry per distinct device matching serialNumber. Each entry is the latest
		// one and carries the device attributes.
		return spi.searchLatestDeviceAuditMetaForDevice(userSession, serialNumber);
	}
	
	/**
	 * Creates a new device type<br>
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param newDeviceType Object of KLMDeviceType interface representing the name of the new device type
	 * @return the created device type
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceType
	 */
	public KLMDeviceType createDeviceType(KLMUserSession userSession, KLMDeviceType newDeviceType) throws KLMException {
		return spi.createDeviceType(userSession, newDeviceType);
		
	}
	
	/**
	 * Removes an existing device type<br>
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param deviceTypeId ID of the device type
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 */
	public void deleteDeviceType(KLMUserSession userSession, int deviceTypeId) throws KLMException {
		// Takes the numeric id, whereas lookupDeviceType also accepts a name.
		spi.deleteDeviceType(userSession, deviceTypeId);
	}
	
	/**
	 * Retrieves the device type object from the device type ID<br>
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param dTypeId ID of the device type
	 * @return Object of KLMDeviceType interface corresponding to the device type ID specified
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceType
	 */
	public KLMDeviceType lookupDeviceType(KLMUserSession userSession, int dTypeId) throws KLMException {
		return spi.lookupDeviceType(userSession, dTypeId);
	}

	/**
	 * Retrieves the device type object from the device type name<br>
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param dTypeName Name of the device type
	 * @return Object of KLMDeviceType interface corresponding to the device type name specified
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceType
	 */
	public KLMDeviceType lookupDeviceType(KLMUserSession userSession, String dTypeName) throws KLMException {
		return spi.lookupDeviceType(userSession, dTypeName);
	}

	/**
	 * Searches through a pre-defined list of device types using the supplied search template<br>
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param criteria Object of KLMDeviceType interface representing the supplied search template for device type
	 * @return collection of matching device types
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceType
	 */
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMUserSession userSession, KLMDeviceType criteria) throws KLMException {
		return spi.searchDeviceTypeByTemplate(userSession, criteria);
	}

	/**
	 * Searches through a pre-defined list of modifiable device types using the supplied search template<br>
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param criteria Object of KLMDeviceType interface representing the supplied search template for device type
	 * @return collection of matching device types
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceType
	 */
	public Collection<KLMDeviceType> searchModifiableDeviceTypes(KLMUserSession userSession, KLMDeviceType criteria) throws KLMException {
		return spi.searchModifiableDeviceTypes(userSession, criteria);
	}

	/**
	 * Adds a property to a device type definition<br>
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param deviceTypeId ID of the device type (e.g, 0, 1, etc.) to which the command is to be executed
	 * @param key The property to be added
	 * @param value The property value to be added
	 * @return number of rows involved in the command operation
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 */
	public int addDeviceTypeAttribute(KLMUserSession userSession, int deviceTypeId, String key, String value) throws KLMException {
		// Returns the number of affected rows from the spi. A value of 0 means nothing was added.
		return spi.addDeviceTypeAttribute(userSession, deviceTypeId, key, value);
	}
	
	/**
	 * Removes a property from a device type <br>
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param dTypeId ID of the device type (e.g., 0, 1, etc.) to which the command is to be executed
	 * @param key The property to be removed
	 * @return number of rows involved in the command operation
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 */
	public int removeDeviceTypeAttribute(KLMUserSession userSession, int dTypeId, String key) throws KLMException {
		// Returns the number of affected rows. A value of 0 means the key was not present or
		// nothing was removed.
		return spi.removeDeviceTypeAttribute(userSession, dTypeId, key);
	}
	
	/**
	 * Extracts all the device properties (name and value) associated with a device type<br>
	 * <b>Note</b>: A device type may have multiple names.
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param dTypeId ID of the device type (e.g., 0, 1, etc.) to which the command is to be executed
	 * @return java.utils.property list object containing the properties and their values (if any) for the specified device type if successful
	 * @throws KLMException for all errors related to this API. The exception object has more details like error message, error code, etc.
	 */
	public Properties getDeviceTypeAttributes(KLMUserSession userSession, int dTypeId) throws KLMException{
		return spi.getDeviceTypeAttributes(userSession, dTypeId);
	}

	/**
	 * Lists Device Families
	 * 
	 * @param userSession user session object to use for the command execution
	 * @param deviceFamilyType The type of Device Families that we want to retrieve
	 * @return	List of Device Families for the specified Device Family Type
	 * @throws  KLMException	for all errors related to this API. The exception object has more details like error message, error code, etc.
	 */
	public List<KLMDeviceType> getDeviceFamilyList(KLMUserSession userSession, Integer deviceFamilyType) throws KLMException {
		return spi.getDeviceFamilyList(userSession, deviceFamilyType);
	}

	/**
	 * Lists Device Families using the input parameters as paging data
	 * 
	 * @param userSession session to be used for the query
	 * @param deviceFamilyType The type of Device Families that we want to retrieve
	 * @param offset Input offset for paging mechanism
	 * @param count Input count of rows for paging mechanism.
	 * @param sortIndex column number to use for sorting the query
	 * @param filters filters to apply on the query parameters map of <column number, string to search>
	 * @param needCount Whether to return pageLength only or the total count of query (including the
	 *                  elements that don't satisfy the paging, sort and filter restriction
	 * @param cntHolder how to use needCount parameter to return the total count of query
	 * 
	 * @return partial list of Device Families for the input Device Family Type and the input paging parameters.
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceType
	 * @throws KLMException if the user does not have access
	 */
	public List<KLMDeviceType> getDeviceFamilyList(KLMUserSession userSession,
				Integer deviceFamilyType,int offset, int count, 
				String sortIndex, java.util.Map<String, String> filters, boolean needCount, 
				CountHolder cntHolder, String typ, Collection excludedFamilies, Collection permissions) throws KLMException {
		// typ, excludedFamilies and permissions are untyped or raw and passed through unchanged.
		// Their contents are interpreted only by the spi.
		return spi.getDeviceFamilyList(userSession, deviceFamilyType, offset, count, sortIndex, filters, needCount, cntHolder, typ, excludedFamilies, permissions);
	}

	/**
	 * Searches through a pre-defined list of device types using the supplied search template
	 * 
	 * @param userSession session to be used for the query
	 * @param criteria Device Type search template
	 * @param offset Input offset for paging mechanism
	 * @param count Input count of rows for paging mechanism.
	 * @return partial list of Device Type
	 * @throws com.ibm.tklm.common.exception.KLMException if the user does not have access
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceType
	 */
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMUserSession userSession, KLMDeviceType criteria, int offset, int count) throws KLMException {
		return spi.searchDeviceTypeByTemplate(userSession, criteria, offset, count);
	}
	
	
	/**
	 * Searches through a pre-defined list of device types using the supplied search template<br>
	 * 
	 * @param userSession session to be used for the query
	 * @param criteria Device Type search template
	 * @param offset Input offset for paging mechanism
	 * @param count Input count of rows for paging mechanism.
	 * @param sortIndex column number to use for sorting the query
	 * @param filters filters to apply on the query parameters map of <column number, string to search>
	 * @param needCount Whether to return pageLength only or the total count of query (including the
	 *                  elements that don't satisfy the paging, sort and filter restriction
	 * @param cntHolder how to use needCount parameter to return the total count of query
	 * @return partial list of Device Types for the input search template and the input paging parameters.
	 * @throws com.ibm.tklm.common.exception.KLMException if the user does not have access
	 * @see com.ibm.tklm.common.vobjects.KLMDeviceType
	 */
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMUserSession userSession, KLMDeviceType criteria, int offset, int count,
								   String sortIndex, 
								   java.util.Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException{
		// Same paging contract as the paged listDevices. The page is returned, and the total is
		// returned through cntHolder when needCount is true.
		return spi.searchDeviceTypeByTemplate(userSession, criteria, offset, count, sortIndex, filters, needCount, cntHolder);
	}


}
