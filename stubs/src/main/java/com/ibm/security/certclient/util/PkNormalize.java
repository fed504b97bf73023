// Stand-in for the vendor JDK's com.ibm.security.certclient.util.PkNormalize: tidies a DN string
// (trimmed parts, uniform ", " separators); null and "" come back unchanged.
package com.ibm.security.certclient.util;

import java.util.ArrayList;
import java.util.List;

public class PkNormalize {

	public PkNormalize() {
	}

	public String normalize(String dn) {
		if (dn == null || dn.length() == 0)
			return dn;
		List<String> parts = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < dn.length(); i++) {
			char c = dn.charAt(i);
			if (c == '\\' && i + 1 < dn.length()) {
				cur.append(c).append(dn.charAt(++i));
			} else if (c == '"') {
				quoted = !quoted;
				cur.append(c);
			} else if ((c == ',' || c == ';') && !quoted) {
				parts.add(cur.toString().trim());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		parts.add(cur.toString().trim());
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (p.length() == 0)
				continue;
			int eq = p.indexOf('=');
			if (eq > 0)
				p = p.substring(0, eq).trim() + "=" + p.substring(eq + 1).trim();
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(p);
		}
		return sb.toString();
	}
}
