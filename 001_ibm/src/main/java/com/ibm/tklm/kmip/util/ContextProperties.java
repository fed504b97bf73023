package com.ibm.tklm.kmip.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Properties with typed getters. Each getter without a default throws on missing or invalid
 * values, and each getter with a default swallows every failure and returns that default.
 */
public class ContextProperties extends Properties {

	private static final long serialVersionUID = 7720505146180935939L;
	private static Logger logger = null;

	public ContextProperties() {
		super();
	}

	/**
	 * Copies every servlet init parameter. A parameter with no value makes put throw a
	 * NullPointerException.
	 */
	public ContextProperties(ServletContext context) {
		super();
		Enumeration<?> props = context.getInitParameterNames();
		while (props.hasMoreElements()) {
			String name = (String) props.nextElement();
			String value = context.getInitParameter(name);

			this.put(name, value);
		}

		// Publish the location of the server configuration file
		System.setProperty("KMIPConfigProperties", context.getRealPath("WEB-INF/classes/KMIPServer.properties"));
	}

	// copy ctr
	public ContextProperties(ContextProperties properties) {
		super();
		Enumeration<?> keys = properties.keys();
		while (keys.hasMoreElements()) {
			Object name = keys.nextElement();
			Object value= properties.get(name);
			this.put(name, value);
		}
	}

	/**
	 * @param aName
	 *            - name, type java.lang.String
	 * @throws Exception if the property is missing or empty
	 */
	public String getStringProperty(String aName) throws Exception {
		String val = this.getProperty(aName);

		// A missing value and an empty value are reported with different messages.
		if (val == null)
			throw new Exception(MessageFormat.format(Messages.getString("ContextProperties.0"), aName));

		if (val.length() == 0)
			throw new Exception(MessageFormat.format(Messages.getString("ContextProperties.1"), aName));

		return val;
	}

	/**
	 * @param aName
	 *            - property name, type java.lang.String
	 * @param aDef
	 *            - default value, type java.lang.String
	 */
	public String getStringProperty(String aName, String aDef) {
		try {
			return this.getStringProperty(aName);
		} catch (Exception e) {
			return aDef;
		}
	}

	/**
	 * @param aName
	 *            - name , type java.lang.String
	 * @throws Exception if the property is missing, empty or not a number
	 */
	public int getIntProperty(String aName) throws Exception {
		return Integer.parseInt(this.getStringProperty(aName));
	}

	/**
	 * @param aName
	 *            - property name, type java.lang.String
	 * @param aDef
	 *            - default value, type int
	 */
	public int getIntProperty(String aName, int aDef) {
		try {
			return this.getIntProperty(aName);
		} catch (Exception e) {
			return aDef;
		}
	}

	/**
	 * @param aName
	 *            - name, type java.lang.String
	 * @throws Exception if the property is missing, empty or not a boolean word
	 */
	public boolean getBooleanProperty(String aName) throws Exception {
		// Accepts true/on/yes and false/off/no in any case. Any other word, such as "1", throws.
		String val = this.getStringProperty(aName).toLowerCase();

		if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("on")
				|| val.equalsIgnoreCase("yes"))
			return true;

		if (val.equalsIgnoreCase("false") || val.equalsIgnoreCase("off")
				|| val.equalsIgnoreCase("no"))
			return false;

		throw new Exception(MessageFormat.format(Messages.getString("ContextProperties.8"),
						aName));
	}

	/**
	 * @param aName
	 *            - property name, type java.lang.String
	 * @param aDef
	 *            - default value, type boolean
	 */
	public boolean getBooleanProperty(String aName, boolean aDef) {
		try {
			return this.getBooleanProperty(aName);
		} catch (Exception e) {
			return aDef;
		}
	}

	/**
	 * The logger is created lazily on each call. Values are logged in clear text.
	 */
	@SuppressWarnings("unchecked")
	public void debug () {
		Enumeration<?> enumeration = this.keys();

		logger = Logger.getLogger(ContextProperties.class.getName());
		logger.debug(Messages.getString("ContextProperties.9"));

		// A non-String key would throw ClassCastException here.
		while (enumeration.hasMoreElements()) {
			String name = (String)enumeration.nextElement();
			String value= this.getProperty(name);

			logger.debug("  " + name + " := " + value);
		}
	}
}
