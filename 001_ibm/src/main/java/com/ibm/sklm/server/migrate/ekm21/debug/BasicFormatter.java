package com.ibm.sklm.server.migrate.ekm21.debug;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * A debug formatter that puts the current thread in front of the source class name
 * in the debug message statement
 * corresponds to an output: %printtime - [thread] <classname> <message>
 */
public class BasicFormatter extends SimpleFormatter {
	/**
	 * A constructor
	 */
	public BasicFormatter() {
		super();
	}

	/**
	 * A formatter method overriding from the SimpleFormatter class
	 */
	@Override
	public synchronized String format(LogRecord record) {
		String name = null;
		if (record != null)
			name = record.getSourceClassName();
		String result = super.format(record);
		if ((name != null) && (result != null) && (name != "") && (name != " "))
			result = result.replaceFirst(name, Thread.currentThread() + " " + name);
		return result;
	}
}
