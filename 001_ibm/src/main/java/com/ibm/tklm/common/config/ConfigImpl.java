/*
 * Holds the server configuration in memory, backed by one properties file whose path is fixed on
 * first use. lastModified records the file's time at the last read or write, so init() rereads the
 * file only when it changed on disk. The stream loads, the merges and the syncs write the file
 * afterwards. load(File), add, replace and delete change only memory.
 */
package com.ibm.tklm.common.config;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * The server configuration, held in a properties file (by default SKLMConfig.properties under the
 * config location). init() reads the file again whenever it changed on disk.
 */
public class ConfigImpl extends Config {

	private final Properties properties = new Properties();
	private String configFile = null;
	/**
	 * -1 means the file was never read; init() then always reloads.
	 */
	private long lastModified = -1;

	public ConfigImpl() {
	}

	/** The file used when init() is called without one. */
	protected String getDefaultConfigFile() {
		return TKLMUtil.getConfigFile();
	}

	/**
	 * Subclasses change only the default by overriding getDefaultConfigFile; init(String) replaces
	 * the chosen path.
	 */
	private String getConfigFile() {
		if (configFile == null) {
			configFile = getDefaultConfigFile();
		}
		return configFile;
	}

	@Override
	public synchronized void init() throws KLMException {
		File f = new File(getConfigFile());
		// A deleted file reports time 0, which differs from any recorded time, so reload runs and
		// fails with a KLMException.
		if (lastModified == -1 || f.lastModified() != lastModified) {
			reload();
		}
	}

	@Override
	public synchronized void init(String configFile) throws KLMException {
		if (configFile != null && !configFile.equals(this.configFile)) {
			this.configFile = configFile;
			// Resetting forces the init() below to read the new file even if its time equals the
			// old file's.
			lastModified = -1;
		}
		init();
	}

	@Override
	public synchronized void reload() throws KLMException {
		File f = new File(getConfigFile());
		// Reading into a fresh table first leaves the current properties intact if the read fails.
		Properties p = new Properties();
		readInto(f, p);
		synchronized (properties) {
			properties.clear();
			properties.putAll(p);
		}
		lastModified = f.lastModified();
	}

	private static void readInto(File f, Properties p) throws KLMException {
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			p.load(in);
		} catch (IOException e) {
			throw new KLMException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public Object get(String item) throws KLMException {
		// Properties rejects null keys, so a null name yields null instead of an exception.
		if (item == null) {
			return null;
		}
		return properties.getProperty(item);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Hashtable get() {
		// A copy, so changes by callers do not reach the held properties.
		return new Hashtable(properties);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Enumeration list() {
		return properties.keys();
	}

	@Override
	public void add(String item, Object value) throws KLMException {
		// Overwrites an existing value; neither add nor replace writes the file.
		replace(item, value);
	}

	@Override
	public void replace(String item, Object value) throws KLMException {
		if (item == null || value == null) {
			throw new KLMException(new IllegalArgumentException(item));
		}
		// Values are stored as their toString text.
		properties.setProperty(item, value.toString());
	}

	@Override
	public void delete(String item) throws KLMException {
		if (item != null) {
			properties.remove(item);
		}
	}

	@Override
	public synchronized void load(InputStream inStream) throws KLMException {
		Properties p = new Properties();
		try {
			p.load(inStream);
		} catch (IOException e) {
			throw new KLMException(e);
		}
		synchronized (properties) {
			properties.clear();
			properties.putAll(p);
		}
		// If the write fails, the in-memory properties are already replaced.
		write();
	}

	@Override
	public synchronized void load(File fileName) throws KLMException {
		Properties p = new Properties();
		readInto(fileName, p);
		synchronized (properties) {
			properties.clear();
			properties.putAll(p);
		}
	}

	@Override
	public synchronized void merge(InputStream inStream) throws KLMException {
		Properties p = new Properties();
		try {
			p.load(inStream);
		} catch (IOException e) {
			throw new KLMException(e);
		}
		// Entries from the stream override same-named ones; other existing entries stay.
		properties.putAll(p);
		write();
	}

	@Override
	public synchronized void merge(File fileName) throws KLMException {
		Properties p = new Properties();
		readInto(fileName, p);
		properties.putAll(p);
		write();
	}

	@Override
	public synchronized void write() throws KLMException {
		write(getConfigFile());
		// Recording the new time keeps the next init() from rereading this process's own write.
		lastModified = new File(getConfigFile()).lastModified();
	}

	@Override
	public synchronized void write(String fileName) throws KLMException {
		File f = new File(fileName);
		// A bare file name has no parent and is written in the working directory.
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(f);
			properties.store(os, null);
		} catch (IOException e) {
			throw new KLMException(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void sync() throws KLMException {
		write();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public synchronized void sync(Hashtable config) throws KLMException {
		synchronized (properties) {
			properties.clear();
			for (Object o : config.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				// Keys and values are stored as their toString text.
				properties.setProperty(e.getKey().toString(), e.getValue().toString());
			}
		}
		write();
	}

	@Override
	public void shutdown() throws KLMException {
	}
}
