// Stand-in for the vendor JDK's com.ibm.security.x509.SubjectAlternativeNameExtension.
package com.ibm.security.x509;

import java.io.IOException;

public class SubjectAlternativeNameExtension extends Extension {

	public SubjectAlternativeNameExtension(GeneralNames names) throws IOException {
		setValue("2.5.29.17", false, names.toBC());
	}
}
