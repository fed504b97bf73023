/*
 * Loads the tagsjson.properties resource once, at class initialization, into one shared instance
 * that getInstance returns.
 */
package com.ibm.tklm.kmip.util;

import java.util.Properties;

/**
 * Shared Properties object loaded from the tagsjson.properties resource.
 */
public class JsonStrings extends Properties {
	private static final long serialVersionUID = -2149318677497975525L;
	private static JsonStrings defaults;
	
	static {
		try {
			defaults = new JsonStrings();
			// If loading throws, the catch below keeps defaults as the empty instance created
			// above.
			defaults.load(JsonStrings.class.getResourceAsStream("tagsjson.properties"));
		}
		catch (Exception e) {
			System.out.println("oops");
		}
	}
	
	private JsonStrings() {
	}
	
	public static JsonStrings getInstance() {
		return defaults;
	}
}
