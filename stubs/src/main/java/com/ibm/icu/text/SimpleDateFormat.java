// Stand-in for ICU's com.ibm.icu.text.SimpleDateFormat: pattern formatting handed on to
// java.text.SimpleDateFormat.
package com.ibm.icu.text;

public class SimpleDateFormat extends DateFormat {

	public SimpleDateFormat(String pattern) {
		super(new java.text.SimpleDateFormat(pattern));
	}

	SimpleDateFormat(java.text.DateFormat delegate) {
		super(delegate);
	}
}
