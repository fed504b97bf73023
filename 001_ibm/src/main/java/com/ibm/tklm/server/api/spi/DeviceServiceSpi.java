package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMService;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Service contract for devices and device types. Every operation takes the caller's session and
 * reports failures as KLMException.
 */
public abstract class DeviceServiceSpi implements KLMService {

	/**
	 * Adds a device of the given type. The attribute names and values are passed as parallel
	 * arrays, so the value at each index belongs to the name at the same index.
	 */
	public abstract boolean addDevice(KLMUserSession user,
			String deviceSerialNumber, String deviceType,
			String[] attributeTypes, Object[] attributeValues)
			throws KLMException;

	public abstract boolean deleteDevice(KLMUserSession user,
			String deviceUuid) throws KLMException;

	/**
	 * Updates named attributes of a device. The two arrays are parallel and must be the same
	 * length.
	 */
	public abstract boolean updateDevice(KLMUserSession user,
			String deviceUuid, String[] attributeTypes,
			Object[] attributeValues) throws KLMException;

	/**
	 * Updates a device from a whole device object rather than from attribute arrays, and returns
	 * nothing.
	 */
	public abstract void updateDevice(KLMUserSession user,
			String deviceUuid, KLMDevice deviceAttrs) throws KLMException;

	/**
	 * Renames a device from the old name to the new one. The boolean reports the outcome.
	 */
	public abstract boolean renameDevice(KLMUserSession user,
			String oldName, String newName) throws KLMException;

	public abstract KLMDevice getDeviceByUuid(KLMUserSession user,
			String deviceUuid) throws KLMException;

	public abstract KLMDevice getDeviceEntry(KLMUserSession user,
			String deviceSerialNumber) throws KLMException;

	/**
	 * Filters devices by parallel attribute name and value arrays. A non-null deviceType limits
	 * the search to devices of that type.
	 */
	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession user, String[] attributeTypes,
			Object[] attributeValues, String deviceType)
			throws KLMException;

	/**
	 * Same filter as the array form, but the names and values come as map entries.
	 */
	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession user, Map<String, Object> attributes,
			String deviceType) throws KLMException;

	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession user, String deviceType) throws KLMException;

	/**
	 * Paged listing that starts at index offset and returns at most count devices.
	 */
	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession user, String deviceType, int offset, int count)
			throws KLMException;

	/**
	 * Paged, sorted and filtered listing. The needCount flag and the cntHolder are passed along
	 * with sortCol to the data store.
	 */
	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession user, String deviceType, int offset,
			int count, String sortCol, Map<String, String> filters,
			boolean needCount, CountHolder cntHolder) throws KLMException;

	/**
	 * Finds audit records that match the fields set in the template.
	 */
	public abstract Collection<KLMDeviceAudit> searchDeviceAudit(
			KLMUserSession user, KLMDeviceAudit searchTemplate)
			throws KLMException;

	/**
	 * Paged form of the template search, using an offset and a count.
	 */
	public abstract Collection<KLMDeviceAudit> searchDeviceAudit(
			KLMUserSession user, KLMDeviceAudit searchTemplate,
			int offset, int count) throws KLMException;

	/**
	 * Template search that takes only an output count. The Integer type allows null to be passed.
	 */
	public abstract Collection<KLMDeviceAudit> searchDeviceAudit(
			KLMUserSession user, KLMDeviceAudit searchTemplate,
			Integer outputCount) throws KLMException;

	/**
	 * Audit search for a single device, keyed by the device serial number.
	 */
	public abstract Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(
			KLMUserSession user, String deviceSerialNumber) throws KLMException;

	public abstract KLMDeviceType createDeviceType(
			KLMUserSession user, KLMDeviceType deviceType)
			throws KLMException;

	/**
	 * Device types are deleted and looked up by a numeric id, or looked up by name.
	 */
	public abstract void deleteDeviceType(KLMUserSession user,
			int deviceTypeId) throws KLMException;

	public abstract KLMDeviceType lookupDeviceType(KLMUserSession user,
			int deviceTypeId) throws KLMException;

	public abstract KLMDeviceType lookupDeviceType(KLMUserSession user,
			String deviceType) throws KLMException;

	public abstract Collection<KLMDeviceType> searchDeviceTypeByTemplate(
			KLMUserSession user, KLMDeviceType searchTemplate)
			throws KLMException;

	/**
	 * Template search that is kept separate from searchDeviceTypeByTemplate and limited to
	 * modifiable types.
	 */
	public abstract Collection<KLMDeviceType> searchModifiableDeviceTypes(
			KLMUserSession user, KLMDeviceType searchTemplate)
			throws KLMException;

	/**
	 * Adds or removes a named attribute on a device type and returns an int result.
	 */
	public abstract int addDeviceTypeAttribute(KLMUserSession user,
			int deviceTypeId, String attributeName,
			String attributeValue) throws KLMException;

	public abstract int removeDeviceTypeAttribute(KLMUserSession user,
			int deviceTypeId, String attributeName) throws KLMException;

	public abstract Properties getDeviceTypeAttributes(
			KLMUserSession user, int deviceTypeId) throws KLMException;

	/**
	 * The device family type is an Integer, so null can be passed.
	 */
	public abstract List<KLMDeviceType> getDeviceFamilyList(
			KLMUserSession user, Integer deviceFamilyType) throws KLMException;

	/**
	 * Paged, sorted and filtered family listing. It also takes a type string, a raw collection of
	 * families to exclude and a raw collection of permissions.
	 */
	public abstract List<KLMDeviceType> getDeviceFamilyList(
			KLMUserSession user, Integer deviceFamilyType, int offset, int count,
			String sortCol, Map<String, String> filters, boolean needCount,
			CountHolder cntHolder, String type,
			Collection excludedFamilies, Collection permissions)
			throws KLMException;

	public abstract Collection<KLMDeviceType> searchDeviceTypeByTemplate(
			KLMUserSession user, KLMDeviceType searchTemplate,
			int offset, int count) throws KLMException;

	public abstract Collection<KLMDeviceType> searchDeviceTypeByTemplate(
			KLMUserSession user, KLMDeviceType searchTemplate,
			int offset, int count, String sortCol,
			Map<String, String> filters, boolean needCount, CountHolder cntHolder)
			throws KLMException;

}
