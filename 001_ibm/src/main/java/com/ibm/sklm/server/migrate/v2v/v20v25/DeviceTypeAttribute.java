/*
 * Holds one attribute name and value for a named device type, with an optional numeric device type
 * id; nothing changes after construction.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

public class DeviceTypeAttribute {
    private String deviceTypeName;
    private String attributeName;
    private String attributeValue;
    /**
     * Stays -1 when the three-argument constructor is used, so -1 marks an attribute built without
     * a device type id.
     */
    private int deviceTypeId = -1;

    public DeviceTypeAttribute(String deviceTypeName, String attributeName, String attributeValue) {
        this.deviceTypeName = deviceTypeName;
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
    }

    public DeviceTypeAttribute(String devTypeName, String attrName, String attrVal, int devTypeId){
        this(devTypeName, attrName, attrVal);
        deviceTypeId = devTypeId;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public int getDeviceTypeId(){
        return deviceTypeId;
    }
}
