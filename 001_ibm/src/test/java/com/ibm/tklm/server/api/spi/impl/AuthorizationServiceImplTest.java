/*
 * Checks authorization for the admin user and for an unknown user. The first test makes the admin
 * the caller subject, then reads its permissions and the device groups it may list; the caller is
 * cleared in finally so later tests do not run as the admin. The second test calls checkPermission
 * with a device type object that has no type: the admin must pass and an unknown user must get
 * KLMAuthorizationException. Both tests default tklm.config.root to target/test-config when it is
 * unset.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collection;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerImpl;
import com.ibm.ws.security.registry.FileRegistry;

class AuthorizationServiceImplTest {

	@Test
	void administratorIsSecurityOfficerOnEveryDeviceGroup() throws Exception {
		// The config root is set only if unset, so a root given to the JVM takes precedence.
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		// the caller as the console's form login leaves it: roles from admin-authz.properties
		ContextManagerImpl.setCallerSubject(FileRegistry.createSubject("SKLMAdmin"));
		try {
			AuthorizationService auth = ServiceFactory.getAuthorizationService();
			Collection perms = auth.getPermissions(null);
			assertTrue(perms.contains(KLMPermission.SecurityOfficer), String.valueOf(perms));

			// the operation's device groups come from operation-perms.xml
			boolean lto = false;
			// Scans every resource accessible for Device_List and records whether any has device
			// type LTO; |= keeps the flag once it is set.
			for (Object r : auth.getAccessibleResources(null, KLMOperation.Device_List)) {
				lto |= "LTO".equals(((KLMDeviceTypeObject) r).getDeviceType().getName());
			}
			assertTrue(lto);
		} finally {
			// Clearing the caller keeps the admin subject out of later tests.
			ContextManagerImpl.setCallerSubject(null);
		}
	}

	@Test
	void deviceTypeObjectWithoutTypeIsCheckedAsTheOperation() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		AuthorizationService auth = ServiceFactory.getAuthorizationService();
		// the check that a device type delete makes after it, with no device type
		auth.checkPermission(new KLMUserSession("SKLMAdmin", false), KLMOperation.DeviceType_List,
				new KLMDeviceTypeObject(new KLMDeviceType()));
		// A user named nobody is refused for the same check.
		assertThrows(KLMAuthorizationException.class, () -> auth.checkPermission(new KLMUserSession("nobody", false),
				KLMOperation.DeviceType_List, new KLMDeviceTypeObject(new KLMDeviceType())));
	}
}
