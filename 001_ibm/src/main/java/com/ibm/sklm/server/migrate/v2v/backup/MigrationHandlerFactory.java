package com.ibm.sklm.server.migrate.v2v.backup;

import com.ibm.sklm.server.migrate.v2v.db.backup.IMigrationHandler;
import com.ibm.sklm.server.migrate.v2v.db.backup.MigrationHandlerV1_V27;
import com.ibm.sklm.server.migrate.v2v.db.backup.MigrationHandlerV2_V27;
import com.ibm.sklm.server.migrate.v2v.ekmv21v26.MigrationHandlerEKMV21_V27;
import com.ibm.tklm.common.exception.KLMException;

import java.util.StringTokenizer;

/**
 * Picks the migration handler for the product version a backup was taken with (the first token
 * of its PRODUCT-VERSION): 1.x, the tape-key manager 2.1 (2.1.0.0), or 2.x. Any other version
 * gives null, which the callers report as not handled.
 */
public class MigrationHandlerFactory {

	public static final String EKM21_VERSION = "2.1.0.0";

	public static IMigrationHandler getMigrationHandler(String klmVersion) throws KLMException {
		if (klmVersion == null) {
			return null;
		}
		StringTokenizer tkzr = new StringTokenizer(klmVersion.trim(), " ");
		// A version made only of blanks leaves no token.
		if (!tkzr.hasMoreTokens()) {
			return null;
		}
		String version = tkzr.nextToken();
		if (version.startsWith("1.")) {
			return new MigrationHandlerV1_V27();
		}
		if (version.equals(EKM21_VERSION) || version.equals("2.1")) {
			return new MigrationHandlerEKMV21_V27();
		}
		if (version.startsWith("2.")) {
			return new MigrationHandlerV2_V27();
		}
		// Every other level gives null, including "3.0" and "2" without a dot.
		return null;
	}
}
