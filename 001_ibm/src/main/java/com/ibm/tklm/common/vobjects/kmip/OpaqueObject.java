package com.ibm.tklm.common.vobjects.kmip;

/**
 * A KMIP Opaque Object: data the server stores without interpreting it.
 */
public class OpaqueObject extends KMIPObject {

	private static final long serialVersionUID = 1L;

	private byte[] opaqueData;
	/**
	 * An Integer, so an unset type stays null; the int overload boxes into this same field.
	 */
	private Integer opaqueDataType;

	public OpaqueObject() {
	}

	public byte[] getOpaqueData() {
		return this.opaqueData;
	}

	public void setOpaqueData(byte[] opaqueData) {
		// Stores the caller's array, not a copy.
		this.opaqueData = opaqueData;
	}

	/**
	 * The KMIP opaque data type value.
	 */
	public Integer getOpaqueDataType() {
		return this.opaqueDataType;
	}

	public void setOpaqueDataType(Integer opaqueDataType) {
		this.opaqueDataType = opaqueDataType;
	}

	public void setOpaqueDataType(int opaqueDataType) {
		this.opaqueDataType = Integer.valueOf(opaqueDataType);
	}
}
