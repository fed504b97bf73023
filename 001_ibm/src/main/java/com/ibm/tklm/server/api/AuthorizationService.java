/*
 * Routes permission queries for a KLMUserSession to the AuthorizationServiceSpi. Its constructor
 * is public, unlike the package-private constructors of the sibling services, so code outside this
 * package can build it. Each method forwards its arguments, returns the SPI result and lets
 * KLMAuthorizationException propagate.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.AuthorizationServiceSpi;

import java.util.Collection;

public class AuthorizationService implements KLMService {

	private AuthorizationServiceSpi spi;

	public AuthorizationService(AuthorizationServiceSpi spi) {
		this.spi = spi;
	}

	/**
	 * Being void, this method can report an outcome only through an exception raised by the SPI.
	 */
	public void checkPermission(KLMUserSession usr, KLMOperation op,
			KLMResource resource) throws KLMAuthorizationException {
		spi.checkPermission(usr, op, resource);
	}

	/**
	 * Returns a raw Collection, so this signature does not fix the element type.
	 */
	public Collection getPermissions(KLMUserSession usr)
			throws KLMAuthorizationException {
		return spi.getPermissions(usr);
	}

	public com.ibm.tklm.common.vobjects.KLMPermission getPermission(KLMUserSession usr, String deviceType)
			throws KLMAuthorizationException {
		return spi.getPermission(usr, deviceType);
	}

	public Collection getDeviceTypePermissions(KLMUserSession usr)
			throws KLMAuthorizationException {
		return spi.getDeviceTypePermissions(usr);
	}
	
	public boolean isInPolicy(KLMUserSession user, String policy, String operation, String uuid) throws KLMAuthorizationException{
		return spi.isInPolicy(user, policy, operation, uuid);
	}
	
	public Collection<KLMResource> getAccessibleResources(KLMUserSession klmUsrSession, KLMOperation operation) throws KLMAuthorizationException {
		return spi.getAccessibleResources(klmUsrSession, operation);
	}

}
