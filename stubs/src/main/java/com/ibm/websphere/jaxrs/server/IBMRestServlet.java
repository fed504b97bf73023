// Stand-in for the host's JAX-RS servlet com.ibm.websphere.jaxrs.server.IBMRestServlet: Jersey's
// servlet container, configured by the init-param javax.ws.rs.Application.
package com.ibm.websphere.jaxrs.server;

import org.glassfish.jersey.servlet.ServletContainer;

public class IBMRestServlet extends ServletContainer {

	private static final long serialVersionUID = 1L;
}
