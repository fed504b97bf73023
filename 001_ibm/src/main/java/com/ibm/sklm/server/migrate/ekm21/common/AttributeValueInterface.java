/*
 * Common type for the attribute value classes, carrying the shared constant NOVALUE (-1).
 */
package com.ibm.sklm.server.migrate.ekm21.common;

public interface AttributeValueInterface {
	public static final int NOVALUE = -1;
}
