/*
 * Declares a management interface for devices, their audit records and device types. Devices are
 * added by serial number and type, then updated, deleted and listed by UUID string; device types
 * are created, deleted and looked up by Integer id or by name, searched by template, and carry
 * name-value attributes. Every method can throw KLMException.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Management interface for handling Device operations
 */
public interface DeviceServiceMBean {
  public static final String ID = "DeviceServiceMBeanId";

  /**
   * Extra attributes travel as a java.util.Properties, the same type getDeviceTypeAttributes
   * returns; the result is a boxed Boolean rather than the new device.
   */
  public Boolean deviceAdd(String deviceSerialNumber, String deviceType, Properties attributes) throws KLMException;

  public void deviceUpdate(String deviceUuid, KLMDevice deviceAttrs) throws KLMException;

  public Boolean deviceDelete(String deviceUuid) throws KLMException;

  /**
   * Takes a device UUID and a device type; deviceListIncludingUnknown has the same signature and
   * its name suggests it also returns unknown devices.
   */
  public Collection<KLMDevice> deviceList(String deviceUuid, String deviceType) throws KLMException;

  public Collection<KLMDevice> deviceListIncludingUnknown(String deviceUuid, String deviceType) throws KLMException;

  /**
   * This overload selects devices by the given properties instead of a UUID and type.
   */
  public Collection<KLMDevice> deviceList(Properties devProps) throws KLMException;

  public Collection<KLMDeviceAudit> searchDeviceAudit(KLMDeviceAudit deviceAudit) throws KLMException;

  /**
   * Same as the one-argument form plus an Integer named maxReturnedEntries, which as a boxed type
   * may be null.
   */
  public Collection<KLMDeviceAudit> searchDeviceAudit(KLMDeviceAudit deviceAudit, Integer maxReturnedEntries)
      throws KLMException;

  public Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(String deviceSerialNumber) throws KLMException;

  public KLMDeviceType createDeviceType(KLMDeviceType deviceTypeObject) throws KLMException;

  public void deleteDeviceType(Integer id) throws KLMException;

  public KLMDeviceType lookupDeviceType(Integer id) throws KLMException;
  public KLMDeviceType lookupDeviceType(String deviceTypeName) throws KLMException;

  public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMDeviceType deviceTypeTemplate) throws KLMException;

  public Collection<KLMDeviceType> getDeviceTypeByTemplate(KLMDeviceType deviceTypeTemplate) throws KLMException;

  public Collection<KLMDeviceType> searchModifiableDeviceTypes(KLMDeviceType deviceTypeTemplate) throws KLMException;
  
  /**
   * Adding and removing an attribute return an int, while getDeviceTypeAttributes returns all
   * attributes of a type at once as Properties.
   */
  public int addDeviceTypeAttribute(Integer deviceTypeId, String attributeName, String value) throws KLMException;
  public int removeDeviceTypeAttribute(Integer deviceTypeId, String attributeName) throws KLMException;
  public Properties getDeviceTypeAttributes(Integer deviceTypeId) throws KLMException;
  
  /**
   * Takes the device family as an Integer and returns an ordered List, unlike the Collection
   * results above.
   */
  public List<KLMDeviceType> getDeviceFamilyList(Integer deviceFamilyType) throws KLMException;
  
}
