/*
 * Merges two attribute batches into one secret-data object and checks what the merge produced. A
 * compromise date one second back plus a destroy date of now must yield the destroyed-compromised
 * state, and both names must be kept in merge order.
 */
package com.ibm.tklm.common.vobjects.kmip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Destroy;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;
import com.ibm.tklm.server.api.kmip.StateHelper;

class KMIPObjectTest {

	@Test
	void mergedDatesAndNamesDriveStateAndLookup() {
		Date now = new Date();
		SecretData sd = new SecretData();
		// The compromise date is 1000 ms before now, so it lies strictly before the time the state
		// is judged at.
		sd.merge(new Attribute[] { new Name(new Name.NameValue(Name.NameType.TEXT, "pad-1")), new Compromise(new Date(now.getTime() - 1000)) });
		sd.merge(new Attribute[] { new Name(new Name.NameValue(Name.NameType.TEXT, "pad-2")), new Destroy(now) });

		assertEquals(StateType.DESTROYED_COMPROMISED, StateHelper.getState(sd, now));
		assertEquals(2, sd.getNames().size());
		assertEquals("pad-1", sd.getFirstName());
		assertEquals(Integer.valueOf(1), ((Name.NameValue) sd.getNames().getEntryAt(1).getAVI()).getValue());
	}
}
