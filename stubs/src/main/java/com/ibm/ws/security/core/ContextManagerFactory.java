// Stand-in for the host's com.ibm.ws.security.core.ContextManagerFactory: hands out the one
// in-process ContextManagerImpl.
package com.ibm.ws.security.core;

public final class ContextManagerFactory {

	private ContextManagerFactory() {
	}

	public static ContextManager getInstance() {
		return ContextManagerImpl.INSTANCE;
	}
}
