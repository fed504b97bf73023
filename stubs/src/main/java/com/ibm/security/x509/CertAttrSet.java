// Stand-in for the vendor JDK's com.ibm.security.x509.CertAttrSet: a named set of certificate attributes.
package com.ibm.security.x509;

import java.util.Enumeration;

public interface CertAttrSet {
	Enumeration getElements();

	String getName();
}
