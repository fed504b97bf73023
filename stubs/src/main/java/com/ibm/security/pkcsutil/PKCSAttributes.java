// Stand-in for the vendor JDK's com.ibm.security.pkcsutil.PKCSAttributes: a set of PKCS#9 attributes.
package com.ibm.security.pkcsutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PKCSAttributes {

	private final List<PKCSAttribute> attrs = new ArrayList<PKCSAttribute>();

	public PKCSAttributes(PKCSAttribute[] attrs) {
		if (attrs != null)
			this.attrs.addAll(Arrays.asList(attrs));
	}

	/** Adds the attribute and returns this set. */
	public PKCSAttributes addAttribute(PKCSAttribute attr) {
		attrs.add(attr);
		return this;
	}

	public PKCSAttribute[] getAttributes() {
		return attrs.toArray(new PKCSAttribute[0]);
	}
}
