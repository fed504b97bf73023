/*
 * Holds the three string parts of an alias (prefix, instance id, counter value) as a plain bean.
 * getUniqueAlias joins only the prefix and the instance id, so two aliases that differ only in
 * counter value give the same unique alias.
 */
package com.ibm.sklm.server.export;

public class Alias {
	private String prefix;
	private String instanceId;
	private String counterValue;

	public Alias() {
	}

	public Alias(String prefix, String instanceId, String counterValue) {
		this.prefix = prefix;
		this.instanceId = instanceId;
		this.counterValue = counterValue;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getCounterValue() {
		return counterValue;
	}

	public void setCounterValue(String counterValue) {
		this.counterValue = counterValue;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Alias [ prefix=").append(prefix);
		sb.append(", instanceId=").append(instanceId).append(", counterValue=")
				.append(counterValue).append(" ]");
		return sb.toString();
	}

	/**
	 * Joins with no separator, and a null part shows as the text "null": prefix null and instance
	 * id "abc" give "nullabc".
	 */
	public String getUniqueAlias() {
		return this.prefix + this.instanceId;
	}
}
