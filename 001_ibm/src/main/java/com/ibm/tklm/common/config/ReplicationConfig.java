package com.ibm.tklm.common.config;

import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The replication configuration (ReplicationSKLMConfig.properties under the config location).
 * replace and delete give back a status: 0 done, 1 failed, 2 done but the server must restart.
 */
public abstract class ReplicationConfig {

	public static final String REPLICATION_CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ReplicationConfigImpl";

	/**
	 * Status codes returned by replace and delete.
	 */
	public static final int STATUS_SUCCEED = 0;
	public static final int STATUS_FAIL = 1;
	public static final int STATUS_RESTART_APP = 2;

	/**
	 * One instance per class name, kept for the life of the class.
	 */
	private static final Map<String, ReplicationConfig> instances = new HashMap<String, ReplicationConfig>();

	protected ReplicationConfig() {
	}

	/**
	 * The shared instance of the named implementation class, created on first use; callers call
	 * init() to read it.
	 */
	public static ReplicationConfig getInstance(String implClass) throws KLMException {
		synchronized (instances) {
			ReplicationConfig config = instances.get(implClass);
			if (config == null) {
				try {
					// Needs an accessible no-argument constructor. A failure is wrapped and
					// nothing is cached.
					config = (ReplicationConfig) Class.forName(implClass).getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new KLMException(e);
				}
				instances.put(implClass, config);
			}
			return config;
		}
	}

	/**
	 * Unlike Config.getInstance(), this does not call init, so the file is not read until a caller
	 * does.
	 */
	public static ReplicationConfig getInstance() throws KLMException {
		return getInstance(REPLICATION_CONFIG_IMPL_CLASS);
	}

	/** Reads the file if it was not read yet or changed on disk. */
	public abstract void init() throws KLMException;

	public abstract void reload() throws KLMException;

	public abstract Object get(String item) throws KLMException;

	@SuppressWarnings("rawtypes")
	public abstract Hashtable get();

	/** The property names. */
	@SuppressWarnings("rawtypes")
	public abstract Enumeration list();

	/** Replaces the properties held in memory with those of the file. */
	public abstract void load(File file) throws KLMException;

	public abstract int replace(String item, String value) throws KLMException;

	public abstract int delete(String item) throws KLMException;

	/** Writes the properties held in memory to the file. */
	public abstract void sync() throws KLMException;
}
