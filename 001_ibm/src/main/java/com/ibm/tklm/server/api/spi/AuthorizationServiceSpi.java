/*
 * Declares the authorization queries an implementation must answer for a KLMUserSession: a single
 * permission check, the user's permissions overall and per device type, policy membership, and the
 * resources open to an operation. Every method declares only KLMAuthorizationException.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.KLMService;

import java.util.Collection;

/**
 * Service contract for authorization checks. A denied or failed check is reported as
 * KLMAuthorizationException.
 */
public abstract class AuthorizationServiceSpi implements KLMService {

	/**
	 * Returns nothing, so a normal return is the only sign the check passed.
	 */
	public abstract void checkPermission(KLMUserSession user, KLMOperation operation,
			KLMResource resource) throws KLMAuthorizationException;

	public abstract Collection<KLMPermission> getPermissions(KLMUserSession user)
			throws KLMAuthorizationException;

	public abstract KLMPermission getPermission(KLMUserSession user, String deviceType)
			throws KLMAuthorizationException;

	/**
	 * Raw Collection; the element type is left to the implementation.
	 */
	public abstract Collection getDeviceTypePermissions(KLMUserSession user)
			throws KLMAuthorizationException;

	public abstract boolean isInPolicy(KLMUserSession user, String policy, String operation,
			String uuid) throws KLMAuthorizationException;

	public abstract Collection<KLMResource> getAccessibleResources(KLMUserSession user,
			KLMOperation operation) throws KLMAuthorizationException;

}
