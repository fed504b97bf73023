package com.ibm.tklm.server.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST login (CKMSLoginResource) check: the shipped administrator logs in, a wrong password does not. */
class LoginServiceTest {

	@BeforeAll
	static void configRoot() {
		if (System.getProperty("tklm.config.root") == null) {
			// The fallback is the config one level up rather than target/test-config, since the
			// check uses its administrator account.
			System.setProperty("tklm.config.root", new File("../config").getAbsolutePath());
		}
	}

	@Test
	void acceptsAdministratorAndRefusesWrongPassword() {
		LoginService login = new LoginService();
		assertTrue(login.authenticateUser("SKLMAdmin", "SklmAdmin2026"));
		// The same user with a wrong password is refused, so the first result does not hold for
		// every password.
		assertFalse(login.authenticateUser("SKLMAdmin", "not-the-password"));
	}
}
