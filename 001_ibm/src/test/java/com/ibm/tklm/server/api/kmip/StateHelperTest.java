/*
 * Derives KMIP states from dates. A key whose initial date is two days back, activation one day
 * back and deactivation one day ahead is active at now, and storing that state's ordinal on the
 * key reads back as the active key state. A pending certificate stays pre-active even though its
 * activation date has passed.
 */
package com.ibm.tklm.server.api.kmip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;

class StateHelperTest {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	void stateFollowsTheDatesSetOnKeysAndCertificates() {
		Date now = new Date();
		KLMKey key = new KLMKey();
		key.setInitialDate(new Date(now.getTime() - 2 * DAY));
		key.setActivationDate(new Date(now.getTime() - DAY));
		key.setDeactivationDate(new Date(now.getTime() + DAY));
		StateType state = StateHelper.getState(key, now);
		assertEquals(StateType.ACTIVE, state);

		// Relies on the state ordinal and the key-state numbering lining up for ACTIVE.
		key.setState(state.ordinal());
		assertEquals(KeyState.ACTIVE, key.getState());

		KLMCertificate cert = new KLMCertificate();
		cert.setActivationDate(new Date(now.getTime() - DAY));
		cert.setPending(true);
		assertEquals(StateType.PRE_ACTIVE, StateHelper.getState(cert, now));
	}
}
