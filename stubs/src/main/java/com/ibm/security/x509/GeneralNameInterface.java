// Stand-in for the vendor JDK's com.ibm.security.x509.GeneralNameInterface: the kinds of name a GeneralName holds.
package com.ibm.security.x509;

interface GeneralNameInterface {
	org.bouncycastle.asn1.x509.GeneralName toGeneralName();
}
