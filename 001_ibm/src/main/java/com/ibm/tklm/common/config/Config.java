package com.ibm.tklm.common.config;

import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * A set of configuration properties. getInstance(className) gives back the one shared instance of
 * the named implementation (ConfigImpl for SKLMConfig.properties, ReplicationConfigImpl for the
 * replication file).
 */
public abstract class Config {

	public static final String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";

	private static final String PRODUCT_VERSION = "2.7.0.3";

	/**
	 * One instance per class name, kept for the life of the class and guarded by synchronizing on
	 * the map.
	 */
	private static final Map<String, Config> instances = new HashMap<String, Config>();

	protected Config() {
	}

	/**
	 * The shared instance of the named implementation class, created on first use.
	 */
	public static Config getInstance(String implClass) throws KLMException {
		// An empty name (the literal of an obfuscated caller is empty in this tree) gives the
		// server configuration.
		if (implClass == null || implClass.length() == 0) {
			implClass = CONFIG_IMPL_CLASS;
		}
		synchronized (instances) {
			Config config = instances.get(implClass);
			if (config == null) {
				try {
					// The class needs an accessible no-argument constructor. A failure is wrapped
					// and nothing is cached, so a later call tries again.
					config = (Config) Class.forName(implClass).getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new KLMException(e);
				}
				instances.put(implClass, config);
			}
			return config;
		}
	}

	/**
	 * The server configuration (SKLMConfig.properties), initialized.
	 */
	public static Config getInstance() throws KLMException {
		// Calls init on every call; ConfigImpl reads the file again only when it changed on disk.
		Config config = getInstance(CONFIG_IMPL_CLASS);
		config.init();
		return config;
	}

	/**
	 * The version of this server, "major.minor.mod.fix".
	 */
	public static String getProductVersion() {
		return PRODUCT_VERSION;
	}

	/** Loads the configuration file if it was not loaded yet or changed on disk. */
	public abstract void init() throws KLMException;

	/** Uses the given file and loads it. */
	public abstract void init(String configFile) throws KLMException;

	/** Reads the configuration file again. */
	public abstract void reload() throws KLMException;

	public abstract Object get(String item) throws KLMException;

	@SuppressWarnings("rawtypes")
	public abstract Hashtable get();

	/** The property names. */
	@SuppressWarnings("rawtypes")
	public abstract Enumeration list();

	public abstract void add(String item, Object value) throws KLMException;

	public abstract void replace(String item, Object value) throws KLMException;

	public abstract void delete(String item) throws KLMException;

	/** Replaces all properties with those of the stream and writes the file. */
	public abstract void load(InputStream inStream) throws KLMException;

	/** Replaces all properties with those of the file. */
	public abstract void load(File fileName) throws KLMException;

	/** Adds the properties of the stream to these and writes the file. */
	public abstract void merge(InputStream inStream) throws KLMException;

	public abstract void merge(File fileName) throws KLMException;

	/** Writes the properties to the configuration file. */
	public abstract void write() throws KLMException;

	public abstract void write(String fileName) throws KLMException;

	/** Writes the properties held in memory to the configuration file. */
	public abstract void sync() throws KLMException;

	@SuppressWarnings("rawtypes")
	public abstract void sync(Hashtable config) throws KLMException;

	public abstract void shutdown() throws KLMException;
}
