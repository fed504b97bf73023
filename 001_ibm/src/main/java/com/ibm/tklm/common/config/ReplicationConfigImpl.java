package com.ibm.tklm.common.config;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.SmudgedBytes;
import com.ibm.tklm.common.util.TKLMUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The replication configuration file ReplicationSKLMConfig.properties, read and written as a
 * properties file.
 */
public class ReplicationConfigImpl extends ReplicationConfig {

	/**
	 * A ConfigImpl pointed at the replication file instead of the server file; it does all the
	 * reading and writing.
	 */
	private final ConfigImpl file = new ConfigImpl() {
		@Override
		protected String getDefaultConfigFile() {
			return TKLMUtil.getReplicationConfigFile();
		}
	};

	public ReplicationConfigImpl() {
	}

	@Override
	public void init() throws KLMException {
		// The replication file exists only once replication is configured; until then it reads
		// as empty.
		if (ReplicationConfigValidator.existsConfigFile()) {
			file.init();
		}
	}

	@Override
	public void reload() throws KLMException {
		// Reads even when the file is missing, so this fails with a KLMException where init would
		// not.
		file.reload();
	}

	@Override
	public Object get(String item) throws KLMException {
		return file.get(item);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Hashtable get() {
		return file.get();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Enumeration list() {
		return file.list();
	}

	@Override
	public void load(File f) throws KLMException {
		file.load(f);
	}

	@Override
	public int replace(String item, String value) throws KLMException {
		if (item == null || value == null) {
			// Bad input gives STATUS_FAIL rather than an exception. This class never returns
			// STATUS_RESTART_APP.
			return STATUS_FAIL;
		}
		// The backup password given in clear is kept smudged under the name the backup daemon reads.
		if (item.equals("backup.EncryptionPassword")) {
			item = "backup.ObfuscatedEncryptionPassword";
			// getBytes uses the platform default charset. The stored value is the hex form of the
			// smudged bytes.
			value = TKLMUtil.byteArrayToHexString(new SmudgedBytes(value.getBytes()).contents);
		}
		// Held in memory until sync writes the file.
		file.replace(item, value);
		return STATUS_SUCCEED;
	}

	@Override
	public int delete(String item) throws KLMException {
		if (item == null) {
			return STATUS_FAIL;
		}
		file.delete(item);
		return STATUS_SUCCEED;
	}

	@Override
	public void sync() throws KLMException {
		file.sync();
	}
}
