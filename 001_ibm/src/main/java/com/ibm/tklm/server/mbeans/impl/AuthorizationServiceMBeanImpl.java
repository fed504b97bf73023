/*
 * Exposes the authorization service's permission queries as a WebSphere runtime collaborator
 * MBean. The constructor gets the service from ServiceFactory once and keeps it for every later
 * call. Each query forwards to that service with a null user session, so the bean holds no state
 * beyond that one reference.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.mbeans.AuthorizationServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.util.Collection;

public class AuthorizationServiceMBeanImpl extends RuntimeCollaborator implements AuthorizationServiceMBean {

    private static KMSDebug debug = KMSDebug.getDebug();
    private AuthorizationService authService;

    public AuthorizationServiceMBeanImpl() throws KLMException {
        super();
        debug.entry("klmmbean", "AuthorizationServiceMBeanImpl", "AuthorizationServiceMBeanImpl constructor");
        // A KLMException from the factory propagates out of the constructor, so a bean is never
        // built without a service reference.
        authService = ServiceFactory.getAuthorizationService();
        debug.exit("klmmbean", "AuthorizationServiceMBeanImpl", "AuthorizationServiceMBeanImpl constructor this is " + this.toString());
    }

    public Collection getPermissions() throws KLMAuthorizationException {
        // The permission lookups return the service's results unchanged; the single-permission
        // form adds only the device type.
        return authService.getPermissions(null);
    }

    public KLMPermission getPermission(String deviceType) throws KLMAuthorizationException {
        return authService.getPermission(null, deviceType);
    }

    public Collection getDeviceTypePermissions() throws KLMAuthorizationException {
        return authService.getDeviceTypePermissions(null);
    }

}
