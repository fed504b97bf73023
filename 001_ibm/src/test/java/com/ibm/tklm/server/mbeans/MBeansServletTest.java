/*
 * Initializes MBeansServlet with a minimal ServletConfig. It then checks that the WebSphere MBean
 * factory finds the key server service bean and the key store service bean by the ID constants of
 * their interfaces. The configuration root and the IBMJCE provider are set up first, as in the
 * other server tests.
 */
package com.ibm.tklm.server.mbeans;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;

import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.MBeanFactory;

/**
 * The beans the servlet activates are found by the ID constants of their interfaces.
 */
class MBeansServletTest {

	@Test
	void beansAreFoundByTheirIdConstants() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		// The stub config supplies only a servlet name, with no ServletContext and no init
		// parameters, so init is expected to work without them.
		new MBeansServlet().init(new ServletConfig() {
			public String getServletName() {
				return "MBeansServlet";
			}

			public ServletContext getServletContext() {
				return null;
			}

			public String getInitParameter(String name) {
				return null;
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.emptyEnumeration();
			}
		});
		MBeanFactory factory = AdminServiceFactory.getMBeanFactory();
		// A null result here means the bean was not activated under its interface's ID.
		assertNotNull(factory.findMBean(KeyServerServiceMBean.ID));
		assertNotNull(factory.findMBean(KeyStoreServiceMBean.ID));
	}
}
