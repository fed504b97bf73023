/*
 * Declares a management interface for reading permissions as a whole collection, for one device
 * type, or per device type, each call able to fail with KLMAuthorizationException.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.vobjects.KLMPermission;

import java.util.Collection;

public interface AuthorizationServiceMBean {
	public static final String ID = "AuthorizationServiceMBeanId";

	public Collection getPermissions() throws KLMAuthorizationException;
	/**
	 * Looks up the permission for a single device type.
	 */
	public KLMPermission getPermission(String deviceType) throws KLMAuthorizationException;
	public Collection getDeviceTypePermissions() throws KLMAuthorizationException;
}
