// Stand-in for the vendor JDK's com.ibm.security.certclient.base.PkAttrs: named request attributes, each with
// an approval level and a value, kept in insertion order.
package com.ibm.security.certclient.base;

import java.util.LinkedHashMap;
import java.util.Map;

public class PkAttrs {

	public static class Attr {
		private final String name;
		private final int level;
		private final Object value;

		Attr(String name, int level, Object value) {
			this.name = name;
			this.level = level;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public int getApprovalLevel() {
			return level;
		}

		public Object getValue() {
			return value;
		}

		@Override
		public String toString() {
			return name + "(" + level + ")=" + value;
		}
	}

	private final Map<String, Attr> attrs = new LinkedHashMap<String, Attr>();

	public PkAttrs() {
	}

	public void add(String name, int approvalLevel, Object value) {
		attrs.put(name, new Attr(name, approvalLevel, value));
	}

	public void repOrAdd(String name, int approvalLevel, Object value) {
		attrs.put(name, new Attr(name, approvalLevel, value));
	}

	/** The attribute, or null when absent. */
	public Attr get(String name) {
		return attrs.get(name);
	}

	public boolean has(String name) {
		return attrs.containsKey(name);
	}

	@Override
	public String toString() {
		return attrs.values().toString();
	}
}
