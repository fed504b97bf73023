package com.ibm.tklm.common.config;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.util.TKLMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Checks the replication configuration file: whether it exists or changed, the role it gives this
 * server (replication.role, master or clone) and whether its values let replication run.
 */
public class ReplicationConfigValidator {

	public static final String ROLE = "replication.role";
	public static final String ROLE_MASTER = "master";
	public static final String ROLE_CLONE = "clone";
	public static final String MASTER_LISTEN_PORT = "replication.MasterListenPort";
	public static final String CLIENT_IP = "backup.ClientIP";
	public static final String CLIENT_PORT = "backup.ClientPort";
	public static final String RESTORE_LISTEN_PORT = "restore.ListenPort";
	public static final int MAX_CLONES = 25;

	private static final String CLASS_NAME = ReplicationConfigValidator.class.getName();

	/**
	 * Kept per instance, so each validator tracks changes on its own; -1 until the first check.
	 */
	private long lastModified = -1;

	public ReplicationConfigValidator() {
	}

	public static boolean existsConfigFile() {
		return new File(TKLMUtil.getReplicationConfigFile()).exists();
	}

	/**
	 * Writes a replication configuration file with no role; the caller then sets the values.
	 */
	public static void createDefaultReplicationConfigFile() throws IOException {
		File f = new File(TKLMUtil.getReplicationConfigFile());
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		Properties p = new Properties();
		// FileOutputStream truncates, so an existing file is replaced by an empty one.
		OutputStream os = new FileOutputStream(f);
		try {
			p.store(os, "Replication configuration");
		} finally {
			os.close();
		}
	}

	/**
	 * Read fresh on every call. A missing or unreadable file gives an empty set, and the error is
	 * only traced.
	 */
	private static Properties read() {
		Properties p = new Properties();
		File f = new File(TKLMUtil.getReplicationConfigFile());
		if (!f.exists()) {
			return p;
		}
		try {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			KMSDebug.getInstance().trace(KMSDebug.REPLICATION, CLASS_NAME, "read", e);
		}
		return p;
	}

	private static String getRole() {
		String role = read().getProperty(ROLE);
		return role == null ? null : role.trim();
	}

	public static boolean isMaster() {
		// The role is trimmed and compared ignoring case, so " Master " counts. With no role, both
		// isMaster and isClone are false.
		return ROLE_MASTER.equalsIgnoreCase(getRole());
	}

	public static boolean isClone() {
		return ROLE_CLONE.equalsIgnoreCase(getRole());
	}

	/**
	 * True the first time and whenever the file's modification time changed since the last call.
	 */
	public boolean checkForChangedConfigFile() {
		// A missing file gives 0, so both the first call and a deletion count as a change.
		long modified = new File(TKLMUtil.getReplicationConfigFile()).lastModified();
		if (modified != lastModified) {
			lastModified = modified;
			return true;
		}
		return false;
	}

	/**
	 * True when the file exists and names a role; a master needs at least one clone
	 * (backup.ClientIP&lt;n&gt; with a valid backup.ClientPort&lt;n&gt;), a clone a valid
	 * restore.ListenPort. Set ports must be valid port numbers.
	 */
	public boolean validateConfigFileValues() {
		if (!existsConfigFile()) {
			return false;
		}
		Properties p = read();
		String role = p.getProperty(ROLE);
		boolean valid;
		if (ROLE_MASTER.equalsIgnoreCase(role == null ? null : role.trim())) {
			int clones = 0;
			valid = true;
			// Clones are numbered 1 to 25, with gaps allowed: ClientIP1 and ClientIP3 set give 2
			// clones. Numbers above 25 are ignored.
			for (int i = 1; i <= MAX_CLONES; i++) {
				String ip = p.getProperty(CLIENT_IP + i);
				if (ip == null || ip.trim().length() == 0) {
					continue;
				}
				// One set IP with a bad or missing port makes the whole file invalid, even if the
				// other clones are fine.
				if (!isPort(p.getProperty(CLIENT_PORT + i))) {
					valid = false;
				}
				clones++;
			}
			valid = valid && clones > 0;
		} else if (ROLE_CLONE.equalsIgnoreCase(role == null ? null : role.trim())) {
			valid = isPort(p.getProperty(RESTORE_LISTEN_PORT));
		} else {
			valid = false;
		}
		String masterPort = p.getProperty(MASTER_LISTEN_PORT);
		// Checked for either role, and only when the value is present.
		if (masterPort != null && !isPort(masterPort)) {
			valid = false;
		}
		KMSDebug.getInstance().trace(KMSDebug.REPLICATION, CLASS_NAME, "validateConfigFileValues", "role " + role + ", valid " + valid);
		return valid;
	}

	private static boolean isPort(String value) {
		if (value == null) {
			return false;
		}
		try {
			int port = Integer.parseInt(value.trim());
			// Example: "8080" passes; "0", "65536" and "abc" do not.
			return port > 0 && port <= 65535;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
