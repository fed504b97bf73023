/*
 * Fills two static lookup tables once, when the class is first loaded: property name to an integer
 * code, and the set of accepted debug category names. Both are public, mutable HashMaps shared by
 * every caller in the JVM, and they hold only what the static block puts in them. A lookup that
 * finds no code means the property name is not listed here.
 */
package com.ibm.tklm.server.api.spi.impl;

import java.util.HashMap;

/**
 * Codes of the configuration properties whose values the config services check before an
 * update (the switch in validateConfigParamValue), and the accepted "debug" values. A property
 * without a code is accepted unchecked.
 */
public class ConfigParams {

	/**
	 * HashMap keys are case-sensitive, so a property name must match the spelling here exactly,
	 * including mixed case such as "cert.valiDATE".
	 */
	public static final HashMap<String, Integer> paramNames = new HashMap<String, Integer>();

	/**
	 * Each category maps to itself, so get returns the name for a known category and null for any
	 * other, and containsKey tests membership.
	 */
	public static final HashMap<String, String> debugValues = new HashMap<String, String>();

	static {
		// Codes begin at 0 and each name gets its own code; two names sharing a code would receive
		// the same check.
		paramNames.put("Audit.event.outcome", 0);
		paramNames.put("Audit.eventQueue.max", 1);
		paramNames.put("Audit.event.types", 2);
		paramNames.put("Audit.handler.file.name", 3);
		paramNames.put("Audit.handler.class", 4);
		paramNames.put("Audit.handler.file.size", 5);
		paramNames.put("Audit.handler.file.threadlifespan", 6);
		paramNames.put("Audit.handler.file.multithreads", 7);
		paramNames.put("tklm.backup.dir", 8);
		paramNames.put("cert.valiDATE", 9);
		paramNames.put("config.keystore.name", 10);
		paramNames.put("config.keystore.ssl.certalias", 11);
		paramNames.put("disableDatabaseBackup", 12);
		paramNames.put("fips", 13);
		paramNames.put("requireHardwareProtectionForSymmetricKeys", 14);
		paramNames.put("tklm.backup.db2.dir", 15);
		paramNames.put("tklm.encryption.pbe.algorithm", 16);
		paramNames.put("TransportListener.ssl.ciphersuites", 17);
		paramNames.put("TransportListener.ssl.clientauthentication", 18);
		paramNames.put("TransportListener.ssl.port", 19);
		paramNames.put("TransportListener.ssl.protocols", 20);
		paramNames.put("TransportListener.ssl.timeout", 21);
		paramNames.put("TransportListener.tcp.port", 22);
		paramNames.put("TransportListener.tcp.timeout", 23);
		paramNames.put("stopRoundRobinKeyGrps", 24);
		paramNames.put("useSKIDefaultLabels", 25);
		paramNames.put("zOSCompatibility", 26);
		paramNames.put("pcache.refresh.interval", 27);
		paramNames.put("debug_output_file", 28);
		paramNames.put("debug", 29);
		paramNames.put("config.keystore.IKEV2SERVER.certalias", 30);
		paramNames.put("numberOfKeys", 32);
		paramNames.put("authorization.provider.class", 33);
		paramNames.put("config.IKEV2SERVER.SATimeout", 34);
		paramNames.put("config.IKEV2SERVER.CCSTimeout", 35);
		paramNames.put("lock.timeout", 36);
		paramNames.put("KMIPListener.ssl.port", 37);
		paramNames.put("backup.keycert.before.serving", 38);
		paramNames.put("enableClientCertPush", 39);
		paramNames.put("maxPendingClientCerts", 40);
		paramNames.put("config.keystore.batchUpdateSize", 41);
		paramNames.put("config.keystore.batchUpdateTimer", 42);
		paramNames.put("KMIPListener.ssl.timeout", 43);
		paramNames.put("enableKeyRelease", 44);
		paramNames.put("release.date", 45);
		paramNames.put("pkcs11.pin", 46);
		paramNames.put("pkcs11.pin.obfuscated", 47);
		paramNames.put("pkcs11.config", 48);

		// replication properties (ReplicationConfigServiceImpl)
		paramNames.put("replication.MaxLogFileSize", 49);
		// The replication and backup names follow the plain configuration names, with higher
		// codes.
		paramNames.put("replication.MaxLogFileNum", 50);
		paramNames.put("replication.MaxBackupNum", 51);
		paramNames.put("replication.MasterListenPort", 52);
		paramNames.put("backup.CheckFrequency", 53);
		paramNames.put("backup.DailyStartReplicationBackupTime", 54);
		paramNames.put("backup.SerializeRestores", 55);
		paramNames.put("backup.BackupDescriptionText", 56);
		paramNames.put("backup.ReleaseKeys", 57);
		paramNames.put("restore.ListenPort", 58);
		paramNames.put("restore.DailyStartReplicationRestoreTime", 59);
		paramNames.put("restore.NumAttemptRetryFailedRestore", 60);
		paramNames.put("restore.RevertToPeviousBackupOnFailure", 61);
		paramNames.put("backup.TLSCertAlias", 62);
		// Ten numbered client ports: i = 1 gives "backup.ClientPort1" -> 63 and i = 10 gives
		// "backup.ClientPort10" -> 72, just below the 73 assigned next.
		for (int i = 1; i <= 10; i++) {
			paramNames.put("backup.ClientPort" + i, 62 + i);
		}
		// Code 73 comes right after the last port of the first loop.
		paramNames.put("backup.EncryptionPassword", 73);
		paramNames.put("replication.role", 74);
		paramNames.put("replication.BackupDestDir", 75);
		paramNames.put("replication.auditLogName", 76);
		paramNames.put("requireSHA2Signatures", 78);
		paramNames.put("restore.TipadminPassword", 80);
		paramNames.put("restore.ObfuscatedTipadminPassword", 81);
		paramNames.put("lastSuccessfulReplicationDate", 82);
		paramNames.put("maximum.keycert.expiration.period.in.years", 83);
		paramNames.put("autoRestartAfterRestore", 84);
		// Ports 11 to 25 take 78 + i, so "backup.ClientPort11" -> 89 and "backup.ClientPort25" ->
		// 103, above every code assigned before.
		for (int i = 11; i <= 25; i++) {
			paramNames.put("backup.ClientPort" + i, 78 + i);
		}

		// the debug categories of KMSDebug
		String[] debugs = { "all", "none", "console", "audit", "server", "config", "admin",
				"transport", "logic", "keystore", "klmapi", "klmmbean", "klmcli", "klmstoreapi",
				"migrate", "scheduler", "replication", "replicationaudit", "kmipserver",
				"kmipmessage", "kmipobjectbrowser", "klmlocks" };
		// Registers every category of the array under its own name.
		for (String d : debugs) {
			debugValues.put(d, d);
		}
	}
}
