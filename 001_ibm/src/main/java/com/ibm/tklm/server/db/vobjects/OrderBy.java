/*
 * Builds the text of an SQL ORDER BY clause from sort columns, listed in the order they were
 * added.
 */
package com.ibm.tklm.server.db.vobjects;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OrderBy implements Serializable {
	private static final long serialVersionUID = 8010227697313703131L;

	public enum SortOrder {
		ASC, DESC
	};

	public static final String ORDER_BY = "ORDER BY";

	/**
	 * Adding a column that is already present replaces its order but keeps its first position.
	 */
	private Map<String, SortOrder> orderByList = new LinkedHashMap<String, SortOrder>();

	public void addSortAttribute(String attributeName, SortOrder sortOrder) {
		orderByList.put(attributeName, sortOrder);
	}

	/**
	 * Adding a as ASC then b as DESC gives "ORDER BY a ASC, b DESC". With no columns the result is
	 * just "ORDER BY".
	 */
	public String toString() {

		StringBuffer buff = new StringBuffer();
		buff.append(ORDER_BY);

		Set<String> keySet = orderByList.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext()) {

			String column = iter.next();
			SortOrder sortOrder = orderByList.get(column);
			String strSortOrder = sortOrder.name();

			buff.append(" " + column + " " + strSortOrder);

			if (iter.hasNext()) {
				buff.append(",");

			}

		}

		return buff.toString();
	}

}
