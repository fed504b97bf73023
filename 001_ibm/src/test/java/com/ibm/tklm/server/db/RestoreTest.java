/*
 * Checks that Restore.restore returns within 30 seconds when the restore script floods its error
 * output. The test writes three things under TKLM_ROOT: a tip.properties file with the database
 * name, admin and home; an executable bin/db/dbtklmrestore.sh; and a restore directory.
 */
package com.ibm.tklm.server.db;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.util.TKLMUtil;

class RestoreTest {

	@Test
	void aRestoreScriptThatWritesMuchToItsErrorOutputDoesNotHang() throws Exception {
		File root = new File(TKLMUtil.TKLM_ROOT);
		try (FileWriter w = new FileWriter(new File(root, "config/tip.properties"))) {
			w.write("TKLM_DB_NAME=SKLMDB\nTKLM_DB_ADMIN=sklmdb\nTKLM_DB_HOME=" + root + "\n");
		}
		File script = new File(root, "bin/db/dbtklmrestore.sh");
		script.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(script)) {
			// The script writes 300000 'x' characters to standard error and then prints Return=0.
			// A child whose pipe output is not drained blocks once the pipe buffer fills, so a
			// caller that reads only standard output would hang here.
			w.write("#!/bin/sh\nhead -c 300000 /dev/zero | tr '\\0' x >&2\necho Return=0\n");
		}
		script.setExecutable(true);
		new File(root, "restore").mkdirs();
		// assertTimeoutPreemptively runs the call on another thread and aborts it after 30
		// seconds, which turns a hang into a failure.
		assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> Restore.getInstance().restore(root.getAbsolutePath(), "20260101120000", ""));
	}
}
