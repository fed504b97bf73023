package com.ibm.tklm.server.db.dao.jdbc;

import java.util.Properties;

/**
 * <p>
 * An implementation of this interface allows the user to specify/define the 
 * list of connection properties.
 * </p>
 * 
 * 
 */
public interface IConnectionPropertiesProvider {
	
	/**
	 * <p>
	 * 
	 * Collection of <code>java.util.Properties</code> used to establish
	 * connection with the underlying persistence layer.
	 * 
	 * </p>
	 * 
	 * @return Connection properties
	 */
	public Properties getConnectionProperties();
}
