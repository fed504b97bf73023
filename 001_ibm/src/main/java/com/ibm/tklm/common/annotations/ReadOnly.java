package com.ibm.tklm.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a REST resource method that may still be called when the server runs read-only
 * (TKLMRestApp collects them at start). A method marked with property WRITE is not readable.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReadOnly {

	/**
	 * RUNTIME retention keeps the mark visible to the reflection scan at start; without it the
	 * scan finds nothing.
	 */
	public enum ReadProperty {
		READ, WRITE
	}

	/**
	 * READ unless WRITE is given.
	 */
	ReadProperty property() default ReadProperty.READ;
}
