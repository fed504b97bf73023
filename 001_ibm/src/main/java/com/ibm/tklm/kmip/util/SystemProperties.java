package com.ibm.tklm.kmip.util;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

/**
 * This class represents a singleton pattern of the context 
 * configuration properties.
 */

public class SystemProperties {

	private static ContextProperties properties = null;
	
	/**
	 * Only the first call takes effect; later calls keep the existing properties, even those from
	 * another servlet.
	 */
	public synchronized static void init(HttpServlet aServlet)
		throws Exception {
		
		if ( properties == null ) {
			
			ServletContext context = aServlet.getServletContext();
			
			// Logging is configured only once, right after the properties are first created.
			properties = new ContextProperties(context);
		
			// Initialize logging based on configuration.
			Utilities.configLogging(properties);
		}
	}
	
	/**
	 * @return the properties
	 */
	public synchronized static ContextProperties getProperties() {
		
		// Null until init or setProperties has run.
		return properties;
	}

	/**
	 * @param aProperties the properties to set
	 */
	public synchronized static void setProperties(ContextProperties aProperties) {
		// Replaces the properties without reconfiguring logging, and setting null lets a later
		// init run again.
		properties = aProperties;
	}
}
