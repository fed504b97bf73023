package com.ibm.tklm.server.db.dao;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;

class KeyGroupSearchTest {

	/** Asking for the type of a key group id that has no row reports a missing group. */
	@Test
	void typeOfAMissingGroupIsReportedMissing() {
		assertThrows(ObjectDoesNotExistException.class,
				() -> KeyGroupEntity.getInstance().getKeyGroupType("KEYGROUP-no-such-group"));
	}
}
