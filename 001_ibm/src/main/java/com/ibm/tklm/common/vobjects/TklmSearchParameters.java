package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A certificate search by SQL: the store's predefined select plus the caller's filter, and the
 * extra (custom) columns the caller wants back.
 */
public class TklmSearchParameters implements Serializable {

	private static final long serialVersionUID = 7361185790391806316L;

	private String predefinedFilter = null;
	private String filter = null;
	private Set<String> customSelectAttributeNames = new HashSet<String>();

	public TklmSearchParameters() {
	}

	/**
	 * @param filter a condition appended with AND to the predefined select, or null
	 * @param customSelectAttributeNames extra columns (or aliases) to read back, or null
	 */
	public TklmSearchParameters(String filter, Set<String> customSelectAttributeNames) {
		this.filter = filter;
		if (customSelectAttributeNames != null) {
			// A null set keeps the empty default, so hasCustomSelect never has to check for null.
			this.customSelectAttributeNames = customSelectAttributeNames;
		}
	}

	public void setPredefinedFilter(String predefinedFilter) {
		this.predefinedFilter = predefinedFilter;
	}

	public String getSQL() {
		// A blank filter adds nothing. Example: predefined "X" with filter " " gives "X"; with
		// "a=1" it gives "X AND a=1".
		if (filter == null || filter.trim().length() == 0) {
			return predefinedFilter;
		}
		return predefinedFilter + " AND " + filter;
	}

	public boolean hasCustomSelect() {
		return !customSelectAttributeNames.isEmpty();
	}

	public Set<String> getCustomSelectAttributeNames() {
		return customSelectAttributeNames;
	}
}
