package com.ibm.tklm.common.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.server.api.rest.Util;

/**
 * The REST error body carries the message ID and its text from the message bundle, with the
 * arguments filled in.
 */
public class KLMExceptionTest {

	@Test
	public void errorMessageTakesTextFromBundle() {
		KLMException e = new KLMException("CTGKM0562E", new Object[] { "KG1" });
		// The text is taken from the English bundle, with KG1 filling the placeholder after the
		// ID.
		OrderedJSONObject error = Util.errorMessage(e, Locale.ENGLISH);
		assertEquals("CTGKM0562E", error.get("code"));
		assertEquals("CTGKM0562E The group does not exist: KG1", error.get("message"));
	}
}
