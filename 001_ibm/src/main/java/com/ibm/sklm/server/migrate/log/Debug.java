/*
 * Wraps a java.util.logging Logger named backupLogger behind one shared instance and maps info,
 * error, trace, entry and exit calls onto it. The logger field stays null until init assigns it,
 * so getInstance must be called before any logging method. Each getInstance call reloads
 * log.properties into the global LogManager, which replaces the logging configuration for the
 * whole process.
 */
package com.ibm.sklm.server.migrate.log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Debug {
	
	private static Debug debug = new Debug();
	private static Logger logger = null;
	
	private Debug() {
	}
	
	private static final LogManager logManager = LogManager.getLogManager();
	private static Properties properties = new Properties();
	
	/**
	 * If the file is missing or unreadable, the logger is still fetched so the failure can be
	 * logged at SEVERE under whatever configuration was already in place.
	 */
	private static void init(String fileName) {
		try (FileInputStream inputStream = new FileInputStream(fileName)) {
			// The input stream opened here is closed when this block ends.
			logManager.readConfiguration(inputStream);
			logger = Logger.getLogger("backupLogger");
		} catch (IOException exception) {
			logger = Logger.getLogger("backupLogger");
			logger.log(Level.SEVERE, "Error in loading configuration",
					exception);
		}
		
	}
	
	public void log(String txt) {
		logger.log(Level.INFO, txt);
	}
	
	public void logError(String txt, Throwable th) {
		logger.log(Level.SEVERE, txt, th);
	}
	
	private static Debug getInstance(String fileName) {
		init(fileName);
		return debug;
	}
	
	public static Debug getInstance() {
		// Builds the path by plain concatenation; a working directory of /opt/app gives
		// /opt/app/log.properties.
		init(System.getProperty("user.dir") + "/log.properties");
		return debug;
	}
	
	public void trace(String category, String className, String methodName, String message, Object[] params) {
		// Level.ALL has the lowest possible value, so these records appear only where the logger
		// and handler levels are also ALL.
		logger.logp(Level.ALL, className, methodName, message, params);
	}
	
	public void trace(String category, String className, String methodName, String message) {
		logger.logp(Level.ALL, className, methodName, message);
	}

	public void trace(String category, String className, String methodName, Throwable throwable) {
		logger.logp(Level.ALL, className, methodName, "", throwable);
	}
	
	public void trace(String category, String className, String methodName, String message, Throwable throwable) {
		logger.logp(Level.ALL, className, methodName, message, throwable);
	}
	
	public void entry(String category, String className, String methodName) {
		// Logger.entering and exiting log at FINER, so FINER must be enabled for these records to
		// show.
		logger.entering(className, methodName);
	}
	
	public void entry(String category, String className, String methodName, Object[] params) {
		logger.entering(className, methodName, params);
	}
	
	public void exit(String category, String className, String methodName){
		logger.exiting(className, methodName);
	}

	public void exit(String category, String className, String methodName, byte retValue){
		// The primitive is boxed because Logger.exiting takes its result as an Object.
		logger.exiting(className, methodName, new Byte(retValue));
	}
	
	public void exit(String category, String className, String methodName, short retValue){
		logger.exiting(className, methodName, new Short(retValue));
	}

	public void exit(String category, String className, String methodName, int retValue){
		logger.exiting(className, methodName, new Integer(retValue));
	}

	public void exit(String category, String className, String methodName, long retValue){
		logger.exiting(className, methodName, new Long(retValue));
	}

	public void exit(String category, String className, String methodName, boolean retValue){
		logger.exiting(className, methodName, new Boolean(retValue));
	}
	
	public void exit(String category, String className, String methodName, Object retValue){
		logger.exiting(className, methodName, retValue);
	}

}
