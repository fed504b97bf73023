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
	public abstract boolean addDevice(KLMUserSession userSession,
			String deviceType, String deviceTypeKey,
			String[] deviceAttributes, Object[] deviceAttributeValues)
			throws KLMException;

	public abstract boolean deleteDevice(KLMUserSession userSession,
			String deviceName) throws KLMException;

	/**
	 * Updates named attributes of a device. The two arrays are parallel and must be the same
	 * length.
	 */
	public abstract boolean updateDevice(KLMUserSession userSession,
			String deviceName, String[] deviceAttributes,
			Object[] deviceAttributeValues) throws KLMException;

	/**
	 * Updates a device from a whole device object rather than from attribute arrays, and returns
	 * nothing.
	 */
	public abstract void updateDevice(KLMUserSession userSession,
			String deviceName, KLMDevice device) throws KLMException;

	/**
	 * Renames a device from the old name to the new one. The boolean reports the outcome.
	 */
	public abstract boolean renameDevice(KLMUserSession userSession,
			String oldDeviceName, String newDeviceName) throws KLMException;

	public abstract KLMDevice getDeviceByUuid(KLMUserSession userSession,
			String deviceName) throws KLMException;

	public abstract KLMDevice getDeviceEntry(KLMUserSession userSession,
			String descriptor) throws KLMException;

	/**
	 * Filters devices by parallel attribute name and value arrays. The logicalOperator string says
	 * how the conditions are combined.
	 */
	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession userSession, String[] deviceAttributes,
			Object[] deviceAttributesVals, String logicalOperator)
			throws KLMException;

	/**
	 * Same filter as the array form, but the names and values come as map entries.
	 */
	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession userSession, Map<String, Object> attrValPairs,
			String logicalOperator) throws KLMException;

	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession userSession, String deviceType) throws KLMException;

	/**
	 * Paged listing that starts at index start and returns at most limit devices.
	 */
	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession userSession, String deviceType, int start, int limit)
			throws KLMException;

	/**
	 * Paged, sorted and filtered listing. The polarity flag is passed along with orderBy, and the
	 * extra holder is a CountHolder passed with the request.
	 */
	public abstract Collection<KLMDevice> listDevices(
			KLMUserSession userSession, String deviceType, int start,
			int limit, String orderBy, Map<String, String> filters,
			boolean polarity, CountHolder extra) throws KLMException;

	/**
	 * Finds audit records that match the fields set in the template.
	 */
	public abstract Collection<KLMDeviceAudit> searchDeviceAudit(
			KLMUserSession userSession, KLMDeviceAudit deviceAuditTemplate)
			throws KLMException;

	/**
	 * Paged form of the template search, using a start index and a limit.
	 */
	public abstract Collection<KLMDeviceAudit> searchDeviceAudit(
			KLMUserSession userSession, KLMDeviceAudit deviceAuditTemplate,
			int startIndex, int limit) throws KLMException;

	/**
	 * Template search that takes only a limit. The Integer type allows null to be passed.
	 */
	public abstract Collection<KLMDeviceAudit> searchDeviceAudit(
			KLMUserSession userSession, KLMDeviceAudit deviceAuditTemplate,
			Integer limit) throws KLMException;

	/**
	 * Audit search for a single device, keyed by the device oid.
	 */
	public abstract Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(
			KLMUserSession userSession, String deviceOid) throws KLMException;

	public abstract KLMDeviceType createDeviceType(
			KLMUserSession userSession, KLMDeviceType deviceType)
			throws KLMException;

	/**
	 * Device types are deleted and looked up by a numeric id, or looked up by name.
	 */
	public abstract void deleteDeviceType(KLMUserSession userSession,
			int deviceTypeId) throws KLMException;

	public abstract KLMDeviceType lookupDeviceType(KLMUserSession userSession,
			int deviceTypeId) throws KLMException;

	public abstract KLMDeviceType lookupDeviceType(KLMUserSession userSession,
			String deviceTypeName) throws KLMException;

	public abstract Collection<KLMDeviceType> searchDeviceTypeByTemplate(
			KLMUserSession userSession, KLMDeviceType deviceTypeTemplate)
			throws KLMException;

	/**
	 * Template search that is kept separate from searchDeviceTypeByTemplate and limited to
	 * modifiable types.
	 */
	public abstract Collection<KLMDeviceType> searchModifiableDeviceTypes(
			KLMUserSession userSession, KLMDeviceType deviceTypeTemplate)
			throws KLMException;

	/**
	 * Adds or removes a named attribute on a device type and returns an int result.
	 */
	public abstract int addDeviceTypeAttribute(KLMUserSession userSession,
			int deviceTypeId, String deviceAttributeName,
			String deviceAttributeValue) throws KLMException;

	public abstract int removeDeviceTypeAttribute(KLMUserSession userSession,
			int deviceTypeId, String deviceAttributeName) throws KLMException;

	public abstract Properties getDeviceTypeAttributes(
			KLMUserSession userSession, int deviceTypeId) throws KLMException;

	/**
	 * The family id is an Integer, so null can be passed.
	 */
	public abstract List<KLMDeviceType> getDeviceFamilyList(
			KLMUserSession userSession, Integer familyId) throws KLMException;

	/**
	 * Paged, sorted and filtered family listing. It also takes a base DN string and raw
	 * collections of attributes to return or to exclude.
	 */
	public abstract List<KLMDeviceType> getDeviceFamilyList(
			KLMUserSession userSession, Integer familyId, int start, int limit,
			String orderBy, Map<String, String> filters, boolean polarity,
			CountHolder extra, String baseDNString,
			Collection attrsToBeReturned, Collection attrsToBeExcluded)
			throws KLMException;

	public abstract Collection<KLMDeviceType> searchDeviceTypeByTemplate(
			KLMUserSession userSession, KLMDeviceType deviceTypeTemplate,
			int startIndex, int limit) throws KLMException;

	public abstract Collection<KLMDeviceType> searchDeviceTypeByTemplate(
			KLMUserSession userSession, KLMDeviceType deviceTypeTemplate,
			int startIndex, int limit, String orderBy,
			Map<String, String> filters, boolean polarity, CountHolder extra)
			throws KLMException;

}
