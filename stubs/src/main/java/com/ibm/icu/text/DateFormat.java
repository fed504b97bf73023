// Stand-in for ICU's com.ibm.icu.text.DateFormat: the date/time formatter the REST resources use,
// handed on to java.text.DateFormat (default locale and time zone).
package com.ibm.icu.text;

import java.text.ParseException;
import java.util.Date;

public abstract class DateFormat {

	public static final int FULL = 0;
	public static final int LONG = 1;
	public static final int MEDIUM = 2;
	public static final int SHORT = 3;

	final java.text.DateFormat delegate;

	DateFormat(java.text.DateFormat delegate) {
		this.delegate = delegate;
	}

	public static final DateFormat getDateTimeInstance(int dateStyle, int timeStyle) {
		return new SimpleDateFormat(java.text.DateFormat.getDateTimeInstance(dateStyle, timeStyle));
	}

	public final String format(Date date) {
		return delegate.format(date);
	}

	public Date parse(String text) throws ParseException {
		return delegate.parse(text);
	}

	public void setLenient(boolean lenient) {
		delegate.setLenient(lenient);
	}
}
