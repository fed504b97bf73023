/*
 * Wraps one device-type value object as a serializable resource; getResourceName builds a short
 * label from its instance id and name, and toString wraps its own text.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.KLMDeviceType;

public class KLMDeviceTypeObject implements KLMResource {
	
	private KLMDeviceType deviceType;
	
	public KLMDeviceTypeObject(KLMDeviceType deviceType){
		this.deviceType = deviceType;
	}
	
	public KLMDeviceType getDeviceType() {
		return deviceType;
	}

	public String getResourceName() {
		// A null wrapped object throws NullPointerException here. Example: id 5 and name X give
		// [DeviceTypeID:5, name:X].
		return "[DeviceTypeID:"+ deviceType.getInstanceId() + ", name:" + deviceType.getName() +"]";
	}
	
	public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KLMDeviceTypeObject:[\n");
        sb.append(deviceType.toString());
        sb.append("\n]");
        return sb.toString();
	}

}
