/*
 * Holds the datastore settings read from a properties file under the TKLM root, as a lazily
 * created singleton. getInstance creates the instance on first use and then calls init, which
 * reloads the file through reload and the private load only when more than five minutes have
 * passed since the last successful load. Values are read through get and list, changed in memory
 * by replace and saved to disk by write. The remaining Config operations throw
 * UnsupportedOperationException.
 */
package com.ibm.tklm.server.db;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A simple property set configuration.
 */
public class DataStoreConfig extends Config {

	private static DataStoreConfig theInstance = null;
	/**
	 * Millisecond time of the last successful reload; starting at 0 makes the first init always
	 * load the file.
	 */
	private long lastUsed = 0;
    /**
     * 1000 * 60 * 5 = 300000 milliseconds.
     */
    private static final long REFRESH_INTERVAL = 1000 * 60 * 5; // 5 min
    private static final String DATASTORE_CONFIG_FILE =  "config" + File.separator + "datastore.properties";
    /**
     * Resolves to the TKLM root followed by config/datastore.properties; both the private load and
     * write() use this path.
     */
    String configFile = TKLMUtil.TKLM_ROOT + File.separator + DATASTORE_CONFIG_FILE;
	private Properties properties = null;

	public static final String PROPERTY_NAME_BACKUP_COMMAND = "tklm.backup.db2.command";
	public static final String PROPERTY_NAME_BACKUP_PATH = "tklm.backup.db2.dir";

	/**
	 * Private Constructor for a singleton.
	 * 
	 */
	private DataStoreConfig() {
		properties = new Properties();
	}

	/**
	 * Static utility to get handle to singleton.
	 * 
	 * @return
	 * @throws TklmDataStoreException
	 */
	public static DataStoreConfig getInstance() throws TklmDataStoreException {
		if (theInstance == null) {
			theInstance = new DataStoreConfig();
		}
		// Runs on every call, so callers see values at most about five minutes older than the
		// file.
		theInstance.init();
		return theInstance;
	}

	/**
	 * Reload the properties file
	 * 
	 * @throws TklmDataStoreException
	 */
	@Override
	public void reload() throws TklmDataStoreException {
		load();
	}

	/**
	 * Load the properties file
	 * 
	 * @throws TklmDataStoreException
	 */
	private synchronized void load() throws TklmDataStoreException {
		// The map is cleared only after the file opens, so a missing file keeps the previous
		// values, while a read error partway through can leave a partial set.
		synchronized (properties) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(configFile);
				properties.clear();
				properties.load(fis);
			} catch (FileNotFoundException e) {
				System.out.println("Config.load, NotFound: " + e.getMessage());
				throw new TklmDataStoreException(e);
			} catch (IOException e) {
				System.out.println("Config.load, IO: " + e.getMessage());
				throw new TklmDataStoreException(e);
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Not implemented
	 */
	@Override
	public void add(String item, Object value) throws KLMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not implemented
	 */
	public void delete(String item) throws KLMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Return a property value
	 */
	@Override
	public Object get(String item) throws TklmDataStoreException {
		// Returns null for an unknown key; values loaded from the file are Strings.
		return properties.get(item);
	}

	/**
	 * Return the properties as a hashtable
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Hashtable get() {
		// Returns a copy, so changes by the caller do not reach the live properties.
		return new Hashtable(properties);	
	}

	/**
	 * Reload the properties file when the refresh interval has passed.
	 */
	@Override
	public synchronized void init() throws TklmDataStoreException {
        long currentTime = (new Date()).getTime();
        // Example: with lastUsed 0 the difference far exceeds 300000, so the file loads; a call
        // 240000 ms later skips it. lastUsed is set only after reload returns, so a failed load is
        // retried on the next call.
        if (currentTime - lastUsed > REFRESH_INTERVAL) {
            reload();
            lastUsed = currentTime;
        }
	}

	/**
	 * Not implemented.
	 */
	@Override
	public void init(String configFile) throws KLMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * List the properties
	 */
	@Override
	public Enumeration list() {
		// Enumerates values only, without their keys.
		return properties.elements();
	}

	/**
	 * Not implemented.
	 */
	public void load(File fileName) throws KLMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not implemented.
	 */
	@Override
	public void load(InputStream inStream) throws KLMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not implemented.
	 */
	public void merge(File fileName) throws KLMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not implemented.
	 */
	@Override
	public void merge(InputStream inStream) throws KLMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Set a specific property.
	 */
	@Override
	public void replace(String item, Object value) throws KLMException {
		// A non-String value fails the cast with ClassCastException. The change lives only in
		// memory, and the next timed reload discards it unless write ran first.
		properties.setProperty(item, (String)value);
	}

	/**
	 * Not implemented.
	 */
	public void shutdown() throws KLMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not implemented.
	 */
	public void sync() throws KLMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not implemented.
	 */
	public void sync(@SuppressWarnings("rawtypes") Hashtable config) throws KLMException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Write the properties to a properties file.
	 */
	public void write(String fileName) throws KLMException {
		File f = new File(fileName);
	    OutputStream os = null;
	    try {
	    	os = new FileOutputStream(f);
			// A null comment means store writes no comment line of its own, only its date header.
			properties.store(os, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new KLMException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new KLMException(e);
		} finally {
			// Flushes before closing so buffered output reaches the file.
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Write the properties to a properties file.
	 */
	@Override
	public void write() throws KLMException {
		// Overwrites the same file the timed reload reads, so replaced values survive the next
		// reload.
		write(configFile);
	}
}
