/*
 * Describes an audited resource by type, name and optional attributes. toString renders these as
 * one line.
 */
package com.ibm.tklm.common.audit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The resource an audit record is about: a name, a type and named attributes.
 */
public class ResourceInfo {

	private final String name;
	private final String type;
	/**
	 * Insertion order is kept, so attributes print in the order they were first set; setting a
	 * name again replaces its value in place.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public ResourceInfo(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setAttribute(String attrName, String value) {
		attributes.put(attrName, value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// For example, type "resource", name "f" and attribute size=3 render as "resource:f,
		// size=3"; a null name or type prints as "null".
		sb.append(type).append(':').append(name);
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			sb.append(", ").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
