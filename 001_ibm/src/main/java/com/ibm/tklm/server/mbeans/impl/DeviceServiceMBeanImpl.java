/*
 * Exposes device and device-type management as an MBean by forwarding each operation to a
 * DeviceService obtained once from ServiceFactory in the constructor. Each operation brackets its
 * delegated call with entry and exit traces under the "klmmbean" component, and every service call
 * passes null as its first argument. Most methods are plain pass-throughs. The exceptions are
 * deviceAdd, which flattens a Properties object into parallel name and value arrays through
 * createTypesValues, and the two UUID/type listing methods, which combine an optional
 * single-device lookup with an optional type check. The Properties-based deviceList is also an
 * exception: it copies its criteria into a string-keyed map before querying.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.mbeans.DeviceServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DeviceServiceMBeanImpl extends RuntimeCollaborator implements DeviceServiceMBean {

	private static final String CLASS_NAME = DeviceServiceMBeanImpl.class.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Set once in the constructor and shared by every method; if ServiceFactory throws,
	 * construction fails with KLMException and no instance is created.
	 */
	private DeviceService deviceService = null;

	public DeviceServiceMBeanImpl() throws KLMException {
		deviceService = ServiceFactory.getDeviceService();
	}

	@Override
	public Boolean deviceAdd(String deviceSerialNumber, String deviceType,
			Properties attributes) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "deviceAdd", new Object[]{deviceSerialNumber, deviceType});

		// A null attributes object yields two zero-length arrays, so addDevice receives empty
		// arrays rather than null.
		int attrsSize = (attributes == null)? 0 : attributes.size();
		String[] attributeTypes = new String[attrsSize];
		// Sized like the types array so that index i in both arrays describes the same attribute.
		Object[] attributeValues = new String[attrsSize];

		createTypesValues(attributes, attributeTypes, attributeValues);

		boolean result = deviceService.addDevice(null, deviceSerialNumber, deviceType, attributeTypes, attributeValues);

		debug.exit("klmmbean", CLASS_NAME, "deviceAdd");
		return result;
	}

	/**
	 * Fills the caller's pre-sized arrays in place in key-set iteration order, pairing each key's
	 * string form with its value at the same index; for properties serial=A1 and model=X the
	 * arrays could come out as [serial, model] and [A1, X], in whatever order the Properties
	 * iteration yields. Both arrays must hold at least attributes.size() entries; null attributes
	 * leaves them untouched.
	 */
	private void createTypesValues(Properties attributes, String[] attributeTypes, Object[] attributeValues) {
		if(attributes != null) {
			int idx = 0;
			for(Object key : attributes.keySet()) {
				// The post-increment stores the key at idx and then advances it, so the value goes
				// to idx - 1, the same slot as its key.
				attributeTypes[idx++] = key.toString();
				attributeValues[idx - 1] = attributes.get(key);
			}
		}
	}

	@Override
	public void deviceUpdate(String deviceUuid, KLMDevice deviceAttrs) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "deviceUpdate", new Object[]{deviceUuid, deviceAttrs});

		deviceService.updateDevice(null, deviceUuid, deviceAttrs);

		debug.exit("klmmbean", CLASS_NAME, "deviceUpdate");

	}

	@Override
	public Boolean deviceDelete(String deviceUuid) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "deviceDelete", new Object[]{deviceUuid});

		boolean result = deviceService.deleteDevice(null, deviceUuid);

		debug.exit("klmmbean", CLASS_NAME, "deviceDelete");
		return result;
	}

	/**
	 * Support UUID based search
	 */
	@Override
	public Collection<KLMDevice> deviceList(String deviceUuid, String deviceType) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "deviceList", new Object[]{deviceUuid, deviceType});
		debug.trace("klmmbean", CLASS_NAME, "deviceList", "deviceUuid=" + deviceUuid + ", deviceType=" + deviceType);
		// Null means no filter has produced a result yet; the fallback at the end depends on this.
		Collection<KLMDevice> result = null;

		// A non-blank UUID narrows the result to that single device, and a failed lookup is
		// reported as an empty list instead of an exception.
		if(deviceUuid != null && deviceUuid.trim().length() != 0) {
			result = new ArrayList<KLMDevice>();
			try {
//				Search for deviceuuid
				KLMDevice device = deviceService.getDeviceByUuid(null, deviceUuid);
				result.add(device);
			} catch(KLMException ex) {
				// Returning here means the type check below never runs against a device that was
				// not found.
				result.clear();
				return result;
			}
		}

		// With a UUID match, the single device is kept only if its type id equals the looked-up
		// type's instance id; without one, every device of the named type is listed. Exceptions
		// from lookupDeviceType are not caught and reach the caller.
		if(deviceType != null && deviceType.trim().length() != 0) {
			KLMDeviceType devType = deviceService.lookupDeviceType(null, deviceType);
			int deviceTypeId = devType.getInstanceId();
			if(result != null) {
				Iterator it = result.iterator();
				// The list holds at most one device on this path, so checking the first element
				// covers it all.
				if(it.hasNext()) {
					KLMDevice device = (KLMDevice)it.next();
					if(device.getDeviceType() != deviceTypeId) {
						result.clear();
						return result;
					}
				}
			} else {
				result = deviceService.listDevices(null, deviceType);
			}
		}

		// With neither a UUID nor a type given, result is still null here, and the listing uses
		// the raw deviceType argument, which is null or blank.
		if(result == null) {
			result = deviceService.listDevices(null, deviceType);
		}
		debug.trace("klmmbean", CLASS_NAME, "deviceList", "Returning " + result.size() + " matching entries");
		debug.exit("klmmbean", CLASS_NAME, "deviceList");
		return result;
	}

	/**
	 * Returns devices of given deviceType, along with UNKNOWN devices also
	 */
	@Override
	public Collection<KLMDevice> deviceListIncludingUnknown(String deviceUuid, String deviceType)
			throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "deviceListIncludingUnknown", new Object[]{deviceUuid, deviceType});
		debug.trace("klmmbean", CLASS_NAME, "deviceListIncludingUnknown",  "deviceUuid=" + deviceUuid + ", deviceType=" + deviceType);
		Collection<KLMDevice> result = null;

		if(deviceUuid != null && deviceUuid.trim().length() != 0) {
			result = new ArrayList<KLMDevice>();
			try {
//				Search for deviceuuid
				KLMDevice device = deviceService.getDeviceByUuid(null, deviceUuid);
				result.add(device);
			} catch(KLMException ex) {
				result.clear();
				return result;
			}
		}

		// With a UUID match, an UNKNOWN-type device survives only when the requested type's base
		// family is LTO or TS3592, and a device of any other type must match the requested type id
		// exactly. Example: the UUID resolves to an UNKNOWN device and the requested type is in
		// family LTO, so both checks pass and the device is kept; the same device with a family
		// outside LTO and TS3592 gives an empty list.
		if(deviceType != null && deviceType.trim().length() != 0) {
			KLMDeviceType devType = deviceService.lookupDeviceType(null, deviceType);
			int deviceTypeId = devType.getInstanceId();
			if(result != null) {
				Iterator it = result.iterator();
				if(it.hasNext()) {
					KLMDevice device = (KLMDevice)it.next();
					if(device.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() &&
							(KLMDeviceType.BaseDeviceFamily.LTO.ordinal() != devType.getBaseDeviceFamily()) &&
									(KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() != devType.getBaseDeviceFamily())) {
						result.clear();
						return result;
					}
					if(device.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() && device.getDeviceType() != deviceTypeId) {
						result.clear();
						return result;
					}
				}
			} else {
				result = deviceService.listDevices(null, deviceType);
				// Without a UUID, UNKNOWN devices are appended only for the LTO and TS3592
				// families; addAll needs the collection returned by listDevices to be modifiable.
				if((KLMDeviceType.BaseDeviceFamily.LTO.ordinal() == devType.getBaseDeviceFamily()) ||
						(KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() == devType.getBaseDeviceFamily())) {
					Collection<KLMDevice> unknownDevices = deviceService.listDevices(null, KLMDeviceType.DefaultDeviceType.UNKNOWN.name());
					result.addAll(unknownDevices);
				}
			}
		}

		// With neither a UUID nor a type, the listing uses the null or blank type and every
		// UNKNOWN device is appended unconditionally.
		if(result == null) {
			result = deviceService.listDevices(null, deviceType);
			Collection<KLMDevice> unknownDevices = deviceService.listDevices(null, KLMDeviceType.DefaultDeviceType.UNKNOWN.name());
			result.addAll(unknownDevices);
		}

		// Pending devices are dropped on every path, including a single UUID match, so a pending
		// device found by UUID yields an empty list; every return from this method is a freshly
		// built ArrayList.
		Collection<KLMDevice> nonPendingResult = new ArrayList<KLMDevice>();
		for(KLMDevice device : result) {
			if(!device.isPending()) {
				nonPendingResult.add(device);
			}
		}
		debug.trace("klmmbean", CLASS_NAME, "deviceListIncludingUnknown", "Returning " + nonPendingResult.size() + " matching entries");
		debug.exit("klmmbean", CLASS_NAME, "deviceListIncludingUnknown");
		return nonPendingResult;
	}

	/**
	 * Obtains the list of devices satisfying the criterion in attributeProps
	 */
	@Override
	public Collection<KLMDevice> deviceList(Properties attributeProps) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "deviceList", new Object[]{attributeProps});
		Collection<KLMDevice> devices;
		// Null or empty properties mean no criteria, so all devices are listed with a null type.
		if(attributeProps == null || attributeProps.size() == 0) {
			devices = deviceService.listDevices(null, null);
		}
		else {
			// Keys are converted with toString so the service receives a Map<String, Object>;
			// values are passed through unchanged.
			Map<String, Object> attrsMap = new HashMap<String, Object>(attributeProps.size());
			for(Map.Entry<Object, Object> entry : attributeProps.entrySet()) {
				attrsMap.put(entry.getKey().toString(), entry.getValue());
			}
			devices = deviceService.listDevices(null, attrsMap, null);
		}

		debug.exit("klmmbean", CLASS_NAME, "deviceList");
		return devices;
	}

	@Override
	public Collection<KLMDeviceAudit> searchDeviceAudit(KLMDeviceAudit searchTemplate)
			throws KLMException {
		// When no count is given, output is capped at 2000 audit records.
		return searchDeviceAudit(searchTemplate, Integer.valueOf(2000));
	}

	@Override
	public Collection<KLMDeviceAudit> searchDeviceAudit(
			KLMDeviceAudit searchTemplate, Integer outputCount)
					throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "searchDeviceAudit", new Object[]{searchTemplate});
		// outputCount is unboxed here, so it must be non-null; only the template appears in the
		// entry trace.
		Collection<KLMDeviceAudit> result = deviceService.searchDeviceAudit(null, searchTemplate, outputCount.intValue());
		debug.exit("klmmbean", CLASS_NAME, "searchDeviceAudit");
		return result;
	}

	@Override
	public Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(
			String deviceSerialNumber) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "searchLatestDeviceAuditMetaForDevice", new Object[]{deviceSerialNumber});
		Collection<KLMDeviceAudit> result = deviceService.searchLatestDeviceAuditMetaForDevice(null, deviceSerialNumber);
		debug.exit("klmmbean", CLASS_NAME, "searchLatestDeviceAuditMetaForDevice");
		return result;
	}

	@Override
	public KLMDeviceType createDeviceType(KLMDeviceType deviceType)
			throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "createDeviceType", new Object[]{deviceType});
		KLMDeviceType result = deviceService.createDeviceType(null, deviceType);
		debug.exit("klmmbean", CLASS_NAME, "createDeviceType");
		return result;
	}

	@Override
	public void deleteDeviceType(Integer deviceTypeId) throws KLMException {
		// The id is unboxed for the trace, so a null deviceTypeId throws NullPointerException
		// before the service is reached; the other Integer-id methods below behave the same way.
		debug.entry("klmmbean", CLASS_NAME, "deleteDeviceType", new Object[]{deviceTypeId.intValue() });
		deviceService.deleteDeviceType(null, deviceTypeId);
		debug.exit("klmmbean", CLASS_NAME, "deleteDeviceType");
	}

	@Override
	public KLMDeviceType lookupDeviceType(Integer deviceTypeId) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "lookupDeviceType", new Object[]{deviceTypeId.intValue()});
		KLMDeviceType result = deviceService.lookupDeviceType(null, deviceTypeId.intValue());
		debug.exit("klmmbean", CLASS_NAME, "lookupDeviceType");
		return result;
	}

	@Override
	public KLMDeviceType lookupDeviceType(String deviceType) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "lookupDeviceType", new Object[]{deviceType});
		KLMDeviceType result = deviceService.lookupDeviceType(null, deviceType);
		debug.exit("klmmbean", CLASS_NAME, "lookupDeviceType");
		return result;
	}

	@Override
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType searchTemplate)
			throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "searchDeviceTypeByTemplate", new Object[]{searchTemplate});
		Collection<KLMDeviceType> result = deviceService.searchDeviceTypeByTemplate(null, searchTemplate);
		debug.exit("klmmbean", CLASS_NAME, "searchDeviceTypeByTemplate");
		return result;
	}

	@Override
	public Collection<KLMDeviceType> getDeviceTypeByTemplate(KLMDeviceType searchTemplate) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "getDeviceTypeByTemplate", new Object[]{searchTemplate});
		// Uses the same service search as searchDeviceTypeByTemplate, so both methods return the
		// same results for the same template.
		Collection<KLMDeviceType> result = deviceService.searchDeviceTypeByTemplate(null, searchTemplate);
		debug.exit("klmmbean", CLASS_NAME, "getDeviceTypeByTemplate");
		return result;
	}

	@Override
	public Collection<KLMDeviceType> searchModifiableDeviceTypes(KLMDeviceType searchTemplate)
			throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "searchModifiableDeviceTypes", new Object[]{searchTemplate});
		Collection<KLMDeviceType> result = deviceService.searchModifiableDeviceTypes(null, searchTemplate);
		debug.exit("klmmbean", CLASS_NAME, "searchModifiableDeviceTypes");
		return result;
	}

	@Override
	public int addDeviceTypeAttribute(Integer deviceTypeId, String attributeName,
			String attributeValue) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "addDeviceTypeAttribute", new Object[]{deviceTypeId.intValue(), attributeName});
		// Only the type id and attribute name are traced; the attribute value is left out of both
		// trace calls.
		debug.trace("klmmbean", CLASS_NAME, "addDeviceTypeAttribute", "deviceTypeId=" + deviceTypeId.intValue() + ", attributeName=" + attributeName);
		int result = deviceService.addDeviceTypeAttribute(null, deviceTypeId, attributeName, attributeValue);
		debug.exit("klmmbean", CLASS_NAME, "addDeviceTypeAttribute");
		return result;
	}

	@Override
	public int removeDeviceTypeAttribute(Integer deviceTypeId, String attributeName)
			throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "removeDeviceTypeAttribute", new Object[]{deviceTypeId.intValue(), attributeName});
		debug.trace("klmmbean", CLASS_NAME, "removeDeviceTypeAttribute", "deviceTypeId=" + deviceTypeId.intValue() + ", attributeName=" + attributeName);
		int result = deviceService.removeDeviceTypeAttribute(null, deviceTypeId, attributeName);
		debug.exit("klmmbean", CLASS_NAME, "removeDeviceTypeAttribute");
		return result;
	}

	@Override
	public Properties getDeviceTypeAttributes(Integer deviceTypeId)
			throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "getDeviceTypeAttributes", new Object[]{deviceTypeId.intValue()});
		Properties result = deviceService.getDeviceTypeAttributes(null, deviceTypeId);
		debug.exit("klmmbean", CLASS_NAME, "getDeviceTypeAttributes");
		return result;
	}

	@Override
	public List<KLMDeviceType> getDeviceFamilyList(Integer deviceFamilyType) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "getDeviceFamilyList", new Object[]{deviceFamilyType.intValue()});
		List<KLMDeviceType> result = deviceService.getDeviceFamilyList(null, deviceFamilyType);
		debug.exit("klmmbean", CLASS_NAME, "getDeviceFamiliyList");
		return result;
	}
}
