/*
 * Declares one management call returning Versions, which may throw any checked Exception.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.vobjects.Versions;

public interface InfoServiceMBean {
	public static final String ID = "InfoServiceMBeanId";

	Versions getVersions() throws Exception;
}
