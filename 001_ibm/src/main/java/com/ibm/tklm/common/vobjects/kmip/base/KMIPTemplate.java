package com.ibm.tklm.common.vobjects.kmip.base;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;

/**
 * A KMIP Template object: a named set of attributes that Create and Register requests can refer
 * to.
 */
public class KMIPTemplate extends KMIPObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A new template has version 0 until setVersion is called.
	 */
	private int version;

	public KMIPTemplate() {
		// Every template carries object type TEMPLATE from the moment it is built.
		setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE)));
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
