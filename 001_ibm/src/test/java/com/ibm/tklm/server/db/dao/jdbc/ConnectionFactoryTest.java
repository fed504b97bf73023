/*
 * Opens a connection from the factory against the seeded test database and reads the device type
 * row whose UUID is 2, expecting the name LTO.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class ConnectionFactoryTest {

	@Test
	void connectionReachesTheSeededDatabase() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		Connection conn = ConnectionFactory.getInstance().getConnection();
		// Checks the product name from the JDBC metadata, which shows which database the factory
		// reached.
		assertTrue(conn.getMetaData().getDatabaseProductName().contains("DB2"));
		try (PreparedStatement ps = conn.prepareStatement("SELECT NAME FROM KMT_DEVICE_TYPE WHERE UUID = ?")) {
			ps.setInt(1, 2);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("LTO", rs.getString(1));
			}
		}
	}
}
