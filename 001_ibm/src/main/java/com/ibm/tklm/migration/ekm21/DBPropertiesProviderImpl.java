/*
 * Supplies database connection properties through one static Properties object shared by every
 * instance. The static initializer builds the table of property names and creates that object.
 * setConnectionProperties stores user name, password, host name and port under those names.
 * getConnectionProperties returns the same object, so values must be set before it is read.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.server.db.dao.jdbc.IConnectionPropertiesProvider;

import java.util.Properties;

public class DBPropertiesProviderImpl implements IConnectionPropertiesProvider
{
	static Properties props;
	private static final String[] STRINGS;
	
	// Decodes the obfuscated property keys
	static{
		String[] encoded = { "", "", "", "" };
		String[] s = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
				case 0:
					mask = 17;
					break;
				case 1:
					mask = 89;
					break;
				case 2:
					mask = 22;
					break;
				case 3:
					mask = 26;
					break;
				default:
					mask = 13;
					break;
				}
				chars[k] = (char)(chars[k] ^ mask);
			}
			s[n] = new String(chars).intern();
		}
		STRINGS = s;
		props = new Properties();
	}
	
	/**
	 * A later call overwrites the earlier values. A null argument makes Properties.setProperty
	 * throw NullPointerException.
	 */
	public static void setConnectionProperties(String userName,String password,String hostname,String dbPort )
			throws Exception {
		props.setProperty(STRINGS[1],dbPort);
	    props.setProperty(STRINGS[0], userName);
	    props.setProperty(STRINGS[3], password);
	    props.setProperty(STRINGS[2], hostname);
	}

	
	public Properties getConnectionProperties()
	{
		return props;
	}
}
