/*
 * Gives callers one shared, lazily built handle on the device MBean and forwards each device,
 * device-audit, device-type and device-family call to it. getInstance has to come first: it asks
 * MBeanLookup for a proxy of DeviceServiceMBean, found in the platform MBeanServer by its type
 * key, and keeps the wrapper in a static field. Every other method passes its arguments on in the
 * same order and returns the MBean's result, so validation, defaults and thrown KLMExceptions all
 * come from the MBean side.
 */
package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.mbeans.DeviceServiceMBean;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Client of the device MBean (DeviceServiceMBean): devices, device groups (device types) and
 * their families.
 */
public class DeviceService {

	/**
	 * Written only inside the synchronized getInstance and never reset; it stays null when the
	 * lookup throws, so a later call tries again.
	 */
	private static DeviceService instance;

	/**
	 * Bound to the ObjectName found when this instance was built, so an MBean registered later
	 * under another name is not picked up.
	 */
	private final DeviceServiceMBean mbean;

	private DeviceService(DeviceServiceMBean mbean) {
		this.mbean = mbean;
	}

	/**
	 * Synchronized so two first callers cannot both run the lookup and build separate instances.
	 */
	public static synchronized DeviceService getInstance() throws KLMException {
		if (instance == null) {
			instance = new DeviceService(MBeanLookup.getProxy(DeviceServiceMBean.class));
		}
		return instance;
	}

	public Boolean deviceAdd(String deviceSerialNumber, String deviceType, Properties attributes)
			throws KLMException {
		return mbean.deviceAdd(deviceSerialNumber, deviceType, attributes);
	}

	public void deviceUpdate(String deviceUuid, KLMDevice deviceAttrs) throws KLMException {
		mbean.deviceUpdate(deviceUuid, deviceAttrs);
	}

	public Boolean deviceDelete(String deviceUuid) throws KLMException {
		return mbean.deviceDelete(deviceUuid);
	}

	/**
	 * This overload and the next differ only in how the MBean is told which devices to return: by
	 * uuid and type here, by a Properties of attributes there.
	 */
	public Collection<KLMDevice> deviceList(String deviceUuid, String deviceType) throws KLMException {
		return mbean.deviceList(deviceUuid, deviceType);
	}

	public Collection<KLMDevice> deviceList(Properties attributeProps) throws KLMException {
		return mbean.deviceList(attributeProps);
	}

	public Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(String deviceSerialNumber)
			throws KLMException {
		return mbean.searchLatestDeviceAuditMetaForDevice(deviceSerialNumber);
	}

	public KLMDeviceType createDeviceType(KLMDeviceType deviceType) throws KLMException {
		return mbean.createDeviceType(deviceType);
	}

	public void deleteDeviceType(Integer deviceTypeId) throws KLMException {
		mbean.deleteDeviceType(deviceTypeId);
	}

	public KLMDeviceType lookupDeviceType(Integer deviceTypeId) throws KLMException {
		return mbean.lookupDeviceType(deviceTypeId);
	}

	public KLMDeviceType lookupDeviceType(String deviceType) throws KLMException {
		return mbean.lookupDeviceType(deviceType);
	}

	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType searchTemplate)
			throws KLMException {
		return mbean.searchDeviceTypeByTemplate(searchTemplate);
	}

	public Properties getDeviceTypeAttributes(Integer deviceTypeId) throws KLMException {
		return mbean.getDeviceTypeAttributes(deviceTypeId);
	}

	public List<KLMDeviceType> getDeviceFamilyList(Integer deviceFamilyType) throws KLMException {
		return mbean.getDeviceFamilyList(deviceFamilyType);
	}
}
