/*
 * Splits an alias string into an Alias by regex, using a shared static instance.
 */
package com.ibm.sklm.server.export;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AliasPatternHandler {

	/**
	 * The whole string must match: any three characters, a literal "00", then 7 and 9 hex digits,
	 * 21 characters in all. The "00" is not kept in the Alias.
	 */
	private static Pattern ALIAS_PATTERN = Pattern
	.compile("(...)00([0-9a-fA-F]{7})([0-9a-fA-F]{9})");
	
	public static AliasPatternHandler aliasHandler = new AliasPatternHandler();
	
	public static AliasPatternHandler getInstance() {
		return aliasHandler;
	}
	public Alias parseAlias(String alias) {
		Matcher matcher = ALIAS_PATTERN.matcher(alias);
		if (matcher.matches()) {
			System.out.println(matcher.group(0));
			return new Alias(matcher.group(1), matcher.group(2),
					matcher.group(3));
		}
		// Returns null on no match.
		return null;
	}

}
