/*
 * Holds one named attribute value of a device type id, plus a uuid. equals, hashCode and toString
 * ignore the uuid, while clone copies it.
 */
package com.ibm.tklm.server.db.vobjects;

public class TklmDeviceTypeAttribute {

	String uuid = null;
	/**
	 * Holds -1 until a device type id is set.
	 */
	int deviceTypeId = -1;
	String attributeName = null;
	String attributeValue = null;
		
	public String getAttributeName() {
		return attributeName;
	}
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	public String getAttributeValue() {
		return attributeValue;
	}
	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}
	public int getDeviceTypeId() {
		return deviceTypeId;
	}
	public void setDeviceTypeId(int deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/*
	 * Overrides the clone method; all fields are copied into a new instance.
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		// Builds a fresh instance instead of calling super.clone, so the class does not need
		// Cloneable.
		TklmDeviceTypeAttribute clone = new TklmDeviceTypeAttribute();
		clone.setAttributeName(attributeName);
		clone.setAttributeValue(attributeValue);
		clone.setDeviceTypeId(deviceTypeId);
		clone.setUuid(uuid);
		return clone;
	}

	/*
	 * Overrides the equals method. The comparison is done on attribute name, attribute value and device type id.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (!(o instanceof TklmDeviceTypeAttribute)) {
			return false;
		}
		TklmDeviceTypeAttribute comparable = (TklmDeviceTypeAttribute) o;
		// Two records that differ only in uuid count as equal.
		return this.attributeName.equals(comparable.attributeName)
				&& this.attributeValue.equals(comparable.attributeValue)
				&& this.deviceTypeId == comparable.deviceTypeId;
	}

	/**
	 * Hashing on the name alone still gives equal objects equal hash codes, because equals
	 * requires matching names.
	 */
	public int hashCode() {
		return this.attributeName.hashCode();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("TklmDeviceTypeAttribute [");
		sb.append("\n  attributeName = " + attributeName);
		sb.append("\n  attributeValue = " + attributeValue);
		sb.append("\n  deviceTypeId = " + deviceTypeId);
		sb.append("\n]");
		return sb.toString();
	}	
}
