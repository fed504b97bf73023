/*
 * The single shared instance is created on first demand around an MBean proxy that MBeanLookup
 * supplies, and permission queries are forwarded to it. getInstance is synchronized, so concurrent
 * first calls build only one proxy.
 */
package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.mbeans.AuthorizationServiceMBean;

import java.util.Collection;

/**
 * Client of the authorization MBean (AuthorizationServiceMBean): the permissions of the calling
 * user.
 */
public class AuthorizationService {

	private static AuthorizationService instance;

	private final AuthorizationServiceMBean mbean;

	private AuthorizationService(AuthorizationServiceMBean mbean) {
		this.mbean = mbean;
	}

	public static synchronized AuthorizationService getInstance() throws KLMException {
		if (instance == null) {
			instance = new AuthorizationService(MBeanLookup.getProxy(AuthorizationServiceMBean.class));
		}
		return instance;
	}

	/**
	 * Returns the MBean's collection unchanged, as a raw Collection.
	 */
	public Collection getPermissions() throws KLMAuthorizationException {
		return mbean.getPermissions();
	}
}
