package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * A named template of an application (key, certificate or user interface defaults).
 */
public class KLMTemplate implements Serializable {

	private static final long serialVersionUID = 5316920485230364702L;

	/**
	 * Both are null until set; this class has no constructor that sets them.
	 */
	private String name = null;
	private String applicationName = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
}
