// Part of the stand-in for the host JAX-RS runtime: registers JSON4JProvider in every Jersey
// application (found through META-INF/services), as the host runtime ships its JSON4J provider.
package com.ibm.websphere.jaxrs.providers.json4j;

import javax.ws.rs.core.FeatureContext;

import org.glassfish.jersey.internal.spi.AutoDiscoverable;

public class JSON4JAutoDiscoverable implements AutoDiscoverable {

	public void configure(FeatureContext context) {
		if (!context.getConfiguration().isRegistered(JSON4JProvider.class)) {
			context.register(JSON4JProvider.class);
		}
	}
}
