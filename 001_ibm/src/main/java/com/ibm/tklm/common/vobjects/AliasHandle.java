/*
 * Holds one row's values. The prefix is fixed at construction because it has no setter, while the
 * uuid, instance ID and counter offset are filled in afterwards through setters.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * Row of KMT_ALIAS_HANDLE: the alias counter of one prefix on one server instance.
 */
public class AliasHandle implements Serializable {

	private static final long serialVersionUID = 508971328469459917L;

	private String uuid;
	private String prefix = null;
	private String instanceId;
	/**
	 * As a primitive, this is 0 until it is set, never null.
	 */
	private long counterOffset;

	public AliasHandle(String prefix) {
		this.prefix = prefix;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public long getCounterOffset() {
		return counterOffset;
	}

	public void setCounterOffset(long counterOffset) {
		this.counterOffset = counterOffset;
	}

	/**
	 * Fields that were never set print as "null", except counterOffset, which prints 0.
	 */
	public String toString() {
		return "AliasHandle [" + "uuid=" + uuid + ", "
				+ "prefix=" + prefix + ", "
				+ "instanceId=" + instanceId + ", "
				+ "counterOffset=" + counterOffset + "]";
	}
}
