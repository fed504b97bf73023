package com.ibm.sklm.server.migrate.ekm21.debug;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.sklm.server.migrate.ekm21.backup.MigrationConfigEKM21;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug tracing for the EKM 2.1 migration.
 *
 * Log output is written to <BACKUP_DIR>/logs/debug, or to the file named by the debug.output.file property
 * below BACKUP_DIR; if BACKUP_DIR is not set the user.dir system property is used.
 * The trace options are read from the "debug" configuration property, e.g. debug=server,admin;audit
 * unless they were given in the system property com.ibm.tklm.keyserver.ekm.debug.
 *
 * @see java.util.logging.Logger
 * @see java.util.logging.LogRecord
 */

public class EKM21Debug {

	/**
	 * The class name of this class uses for debug entry
	 */
	private static final String CLASS_NAME = EKM21Debug.class.getName();

	/** The handler type is to put debug output message in the output stream console */
	public static final String TYPE_CONSOLE = "console";

	/** The handler type is to put debug output message in the file */
	public static final String TYPE_SIMPLE_FILE = "simple_file";

	/** It uses as the handler type in the file */
	public static final String HANDLER_TYPE = "debug.output";

	/** It uses as the handler file path in the file */
	public static final String HANDLER_FILE = "debug.output.file";

	/** It uses as keyword to trace auditing functions */
	public static final String AUDIT = "audit";
	public static final String REPLICATIONAUDIT = "replicationaudit";

	/** It uses as keyword to trace the key manager server main program */
	public static final String SERVER = "server";

	/** It uses as keyword to trace the drive table provider */
	public static final String DRIVETABLE = "drivetable";

	/** It uses as keyword to trace the configuration provider */
	public static final String CONFIG = "config";

	/** It uses as keyword to trace administrative functions and CLI */
	public static final String ADMIN = "admin";

	/** It uses as keyword to transport protocol debugging messages */
	public static final String TRANSPORT = "transport";

	/** It uses as keyword to decision logic debugging messages */
	public static final String LOGIC = "logic";

	/** It uses as keyword to debugging spike messages */
	public static final String SPIKE = "spike";

	/** It uses as keyword to debugging keystore */
	public static final String KEYSTORE = "keystore";

	/** It uses as keyword to debugging external klm api calls */
	public static final String KLMAPI = "klmapi";

	/** It uses as keyword to debugging klm mbean CRUD roots for interfacing with war files */
	public static final String KLMMBEAN = "klmmbean";

	/** It uses as keyword to debugging KLM CLI */
	public static final String KLMCLI = "klmcli";

	/** It uses as keyword to debugging KLM STORE API */
	public static final String KLMSTOREAPI = "klmstoreapi";

	/** It uses as keyword to debugging KLM Migrate */
	public static final String MIGRATE = "migrate";

	/** It uses as keyword to debugging KLM Scheduler */
	public static final String SCHEDULER = "scheduler";

	/** It uses as keyword to debugging KLM KMIP commons classes */
	public static final String KMIPCOMMON = "KMIP";

	/** It uses as keyword to KMIP Server activities */
	public static final String KMIPSERVER = "kmipserver";

	/** It uses as keyword to trace KLM locks */
	public static final String KLMLOCKS = "KLMLOCKS";

	/** It uses as keyword to trace KMIP messages */
	public static final String KMIPMESSAGE = "kmipmessage";


	/** It uses as keyword to debugging all */
	public static final String ALL = "all";

	/** It uses as keyword to debugging console messages */
	public static final String CONSOLE = "console";

	/** It uses as keyword to turn off debugging */
	public static final String NONE = "none";

	/** It uses as keyword to debugging replication task */
	public static final String REPLICATION = "replication";

	/** Name of the configuration property holding the debug options */
	static final String DEBUG = "debug";

	private static MigrationConfigEKM21 configImpl = null;

	private static boolean initInProgress = false;

	/**
	 * A singular instance of the debug class may be held
	 */
	private static EKM21Debug debug;

	/**
	 * A Java Set for keeping debug properties
	 */
	private static Set<String> args = Collections.synchronizedSet(new HashSet<String>());

	private Logger logger;

	private Handler handler;

	/**
	 * indicates debugging has been initialized from the configuration
	 */
	private boolean inited;

	public static String build_version = null;

	private static boolean runtimeSet = false;

	/**
	 * checking system property com.ibm.tklm.keyserver.ekm.debug for debug options
	 * if property is set then use ONLY the options given there.
	 */
	static {
		String debugProperty = AccessController.doPrivileged(new PrivilegedAction<String>() {  //security permission
			public String run() {
				return System.getProperty("com.ibm.tklm.keyserver.ekm.debug");
			}
		});

		if (debugProperty != null) {
			String debugPropertyString = debugProperty.toLowerCase();
			if (debugPropertyString.equals("help")) {
				// "help" only prints the option list; args stays empty, but runtimeSet is still
				// set below, so the configuration's "debug" property is ignored as well.
				Help();
			} else {
				String delimiter = ",";

				// use ; as delimiter if it is present
				if (debugPropertyString.indexOf(";") != -1)
					delimiter = ";";

				StringTokenizer tokenizer = new StringTokenizer(debugPropertyString, delimiter);
				while (tokenizer.hasMoreTokens()) {
					String oneToken = tokenizer.nextToken().trim();
					args.add(oneToken);
				}
			}
			// Once set, init() skips the configuration's "debug" property, so these options are
			// the only ones read at startup.
			runtimeSet = true;
		}
	}

	/**
	 * Default constructor for this class
	 */
	protected EKM21Debug() {
		logger = Logger.getLogger("keymanager");
		logger.setLevel(Level.ALL);
	}

	/**
	 * Method to give back a singular instance of the debug class; creates it if it does not exist yet
	 */
	public static synchronized EKM21Debug getInstance() {

		if (debug != null) {
			return debug;
		}

		return getNewInstance();
	}

	private static synchronized EKM21Debug getNewInstance() {

		// Reached again while MigrationConfigEKM21.getInstance() is still running; a throwaway
		// instance with no handler is returned, so debug stays unset until the outer call
		// finishes.
		if (initInProgress) { // avoid recursive calls if MigrationConfigEKM21 constructor tries to enter debug calls
			return new EKM21Debug();
		}

		if (configImpl == null) {
			initInProgress = true;
			try {
				configImpl = MigrationConfigEKM21.getInstance();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("EKM21Debug.getInstance: failed to init MigrationConfigEKM21 clas : " + e.getMessage());
			}
			// The instance is created even if the configuration failed to load, so the logging
			// below always has an object to use.
			if (debug == null)
				debug = new EKM21Debug();
			initInProgress = false;
		}
		if (configImpl != null) {
			if (debug == null)
				debug = new EKM21Debug();
			try {
				// init() only runs its body once per instance, so calling it again from
				// getInstance is harmless.
				debug.init(configImpl);
			} catch (KeyManagerException e) {
				System.out.println("EKM21Debug.getInstance: init() failed: " + e.getMessage());
			}
		}

		// This local hides the static field of the same name; the assignment below is what
		// publishes the value.
		String build_version = "EKM21";
		debug.logger.logp(Level.ALL, EKM21Debug.CLASS_NAME, "getInstance", build_version);
		EKM21Debug.build_version = build_version; //save this version
		debug.logger.logp(Level.ALL, EKM21Debug.CLASS_NAME, "getInstance", "EKM version: 2.1");

		return debug;
	}

	/**
	 * Initialize debugging using the migration configuration
	 *
	 * Example: debug=server,logic;transport;keystore
	 *
	 * @param config provides the debug options and the output location
	 * @throws KeyManagerException declared for callers; not thrown here
	 */
	public void init(MigrationConfigEKM21 config) throws KeyManagerException {

		if (!inited && logger != null) {

			inited = true;

			//debug property was not set on the command line
		    if (runtimeSet == false)
		    {
		      String debugString = null;
		      try {
		        debugString = config.getProperty(DEBUG);
		      } catch (Exception e1) {
		         System.out.println("EKM21Debug.init, config.get Exception: " + e1.toString());
		      }
		      
		      if (debugString == null) {
		         // With no "debug" property, inited is reset so that a later refresh() calls
		         // init() again; the handler below is still attached on this pass.
		         inited = false;
		         // This call goes through isOn, whose result depends on what is already in args.
		         debug.trace(ALL, CLASS_NAME, "init", "No debug options found in config, default to none");
		         // A missing property leaves every option off, as the message above says.
		         EKM21Debug.args.add(NONE);
		      } else {
		         // inited is already true at this point; it stays true after a successful parse.
		         inited = true;
		         String debugStringToLower = debugString.toLowerCase();
		         String delimiter = ",";

		         // use ; as delimiter if it is present
		         if (debugStringToLower.indexOf(";") != -1) {
		            delimiter = ";";
		         }
		         StringTokenizer tokenizer = new StringTokenizer(debugStringToLower, delimiter);
		         while (tokenizer.hasMoreTokens()) {
		            String oneToken = tokenizer.nextToken().trim();
		            EKM21Debug.args.add(oneToken);
		         }
		      }
		    } else 
		    {
		       System.out.println("EKM21Debug.init, runtimeSet=true, ignoring value for config property \"debug\"");
		     }
			String fileName = null;
			String backupDir = config.getProperty("BACKUP_DIR");
			if (backupDir == null) backupDir = System.getProperty("user.dir");
			// A trailing separator is added so that appending a relative name gives a path inside
			// BACKUP_DIR, e.g. "/bk" + "logs/debug" becomes "/bk/logs/debug".
			if (!backupDir.endsWith(File.separator))
				backupDir += File.separatorChar;

			if (config.getProperty(HANDLER_FILE) != null) {
				String fName = config.getProperty(HANDLER_FILE);
				// Only one leading '/' is removed, so the file name always resolves below
				// BACKUP_DIR; "/x/y.log" becomes "<BACKUP_DIR>x/y.log".
				if (fName.indexOf("/") == 0)
					fName = fName.substring(1);
				System.out.println("debug fileName=" + fName);
				fileName = backupDir + fName;
			} else {
				fileName = backupDir + "logs/" + DEBUG;
			}
			
			try {
				File debugOutputFile = new File(fileName);
				// FileHandler does not create missing parent directories, so they are created here
				// first; if mkdirs fails, the FileHandler constructor reports it.
				if (!debugOutputFile.exists()) {
					File debugOutputPath = debugOutputFile.getParentFile();
					if (debugOutputPath != null && !debugOutputPath.exists())
						debugOutputPath.mkdirs();
				}

				// Append mode keeps earlier trace output across runs.
				Handler fileHandler = new FileHandler(fileName, true);
				fileHandler.setLevel(Level.ALL);
				fileHandler.setFormatter(new BasicFormatter());
				// The old handler is removed before the new one is added so that output is not
				// written twice; it is not closed here.
				this.logger.removeHandler(this.handler);
				this.logger.addHandler(fileHandler);
				this.handler = fileHandler;

			} catch (IOException e) {
				System.out.println("EKM21Debug.init error, handler file = " + fileName + "; IOException: " + e.getMessage());
				debug.trace(ALL, CLASS_NAME, "init", "Failed to create new log file \"" + fileName + "\", using previous value");
			} catch (SecurityException e) {
				System.out.println("EKM21Debug.init error, handler file = " + fileName + "; SecurityException: " + e.getMessage());
				debug.trace(ALL, CLASS_NAME, "init", "SecurityException initializing new log Handler, using previous value");
			}
		}
}

	/**
	 * Method to check whether tracing is enabled for the given debug option
	 *
	 * @param k debug option to check (ex. audit)
	 * @return true if the option, "all" or "console" is enabled; false if it is "none" or the logger is shut down
	 */
	public boolean isOn(String k){
		// k must not be null or a NullPointerException is thrown. Options are stored in lower
		// case, while the "KMIP" and "KLMLOCKS" constants are upper case; they only match after
		// this lowering.
		String kind = k.toLowerCase();

		// A null logger means shutdown() has run on this instance, so all tracing is off.
		if (logger == null || kind.equals(NONE))
			return false;

		// "all" or "console" in the options turns every kind on.
		if (args.contains(ALL) || args.contains(CONSOLE))
			return true;

		return args.contains(kind);
	}

	/**
	 * Method for input debug options, method and class name and message
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param className value to be written as the class the invoking method is responsible for
	 * @param methodName value to be written as the method name the invoking method is responsible for
	 * @param msg value to be written as the message from the invoking method
	 */
	public void trace(String kind, String className, String methodName, String msg) {
		if (isOn(kind)) {
			// Level.ALL is the lowest level, so the record passes only because the constructor set
			// the logger level to ALL.
			logger.logp(Level.ALL, className, methodName, msg);
		}
	}

	/**
	 * Alternative method to send a message with parameter objects to the debug output
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 * @param msg value to be written as the message from the invoking method
	 * @param param an array of objects specifying the parameters to log.
	 */
	public void trace(String kind, String cName, String mName, String msg, Object param[]) {
		if (isOn(kind)) {
			logger.logp(Level.ALL, cName, mName, msg, param);
		}
	}

	/**
	 * Alternative method to put a hex dump of a byte array to the debug output
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 * @param param a byte[] object specifying the parameter to log.
	 */
	public void trace(String kind, String cName, String mName, byte[] param) {
		if (isOn(kind)) {
			HexDumpEncoder encoder = new HexDumpEncoder();
			String msg = encoder.encode(param);
			logger.logp(Level.ALL, cName, mName, msg);
		}
	}

	/**
	 * Alternative method to put a thrown Exception to the debug output
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 * @param param a exception object specifying the parameter to log.
	 */
	public void trace(String kind, String cName, String mName, Throwable param) {
		if (isOn(kind)) {
			// An empty message is used so that the Throwable carries all of the content.
			logger.logp(Level.ALL, cName, mName, "", param);
		}
	}

	/**
	 * Alternative method to put a thrown Exception to the debug output
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 * @param msg value to be written as the message from the invoking method
	 * @param param a exception object specifying the parameter to log.
	 */
	public void trace(String kind, String cName, String mName, String msg, Throwable param) {
		if (isOn(kind)) {
			logger.logp(Level.ALL, cName, mName, msg, param);
		}
	}

	/**
	 * Method to mark entry to a methods requested in the debug options
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 */
	public void entry(String kind, String cName, String mName) {

		if (isOn(kind))
			logger.entering(cName, mName);
	}

	/**
	 * Alternative method to mark entry to single or multiple methods with the addition of method parameter(s)
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 * @param param an array of objects specifying the parameters to log.
	 */
	public void entry(String kind, String cName, String mName, Object param[]) {
		if (isOn(kind))
			logger.entering(cName, mName, param);
	}

	/**
	 * Method to mark exit from a methods requested in the debug options
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 */
	public void exit(String kind, String cName, String mName) {

		if (isOn(kind))
			logger.exiting(cName, mName);
	}

	/**
	 * Alternative method to mark exit from requested methods with a byte return value (if any)
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 * @param value the return value to log
	 */
	public void exit(String kind, String cName, String mName, byte value) {
		if (isOn(kind))
			logger.exiting(cName, mName, new Byte(value));
	}

	/**
	 * Alternative method to mark exit from requested methods with a short return value (if any)
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 * @param value the return value to log
	 */
	public void exit(String kind, String cName, String mName, short value) {
		if (isOn(kind))
			logger.exiting(cName, mName, new Short(value));
	}

	/**
	 * Alternative method to mark exit from requested methods with a int return value (if any)
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 * @param value the return value to log
	 */
	public void exit(String kind, String cName, String mName, int value) {
		if (isOn(kind))
			logger.exiting(cName, mName, new Integer(value));
	}

	/**
	 * Alternative method to mark exit from requested methods with a long return value (if any)
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 * @param value the return value to log
	 */
	public void exit(String kind, String cName, String mName, long value) {
		if (isOn(kind))
			logger.exiting(cName, mName, new Long(value));
	}

	/**
	 * Alternative method to mark exit from requested methods with a boolean return value (if any)
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 * @param value the return value to log
	 */
	public void exit(String kind, String cName, String mName, boolean value) {
		if (isOn(kind))
			logger.exiting(cName, mName, new Boolean(value));
	}

	/**
	 * Alternative method to mark exit from requested methods with an object return value (if any)
	 *
	 * @param kind is for parsing debug options that were input into the method (ex. "AUDIT", "ALL")
	 * @param cName value to be written as the class the invoking method is responsible for
	 * @param mName value to be written as the method name the invoking method is responsible for
	 * @param value the return value to log
	 */
	public void exit(String kind, String cName, String mName, Object value) {
		if (isOn(kind))
			logger.exiting(cName, mName, value);
	}

	/**
	 * Lists the debug sub components available
	 */
	public static void Help() {

		System.err.println();
		System.err.println(ALL + "       turn on all debugging");
		System.err.println(ADMIN + "     turn on debugging on administrative functions and CLI");
		System.err.println(AUDIT + "     turn on debugging on auditing functions");
		System.err.println(REPLICATIONAUDIT + " turn on debugging on replicationauditing functions");
		System.err.println(CONFIG + "    configuration provider");
		System.err.println(DRIVETABLE + " drive table provider");
		System.err.println(KEYSTORE + " turn on debugging on key store");
		System.err.println(LOGIC + "  decision logic provider");
		System.err.println(SERVER + "  key manager server main program");
		System.err.println(REPLICATION + " turn on debugging for replication task");
		System.err.println(TRANSPORT + " transport provider");
		System.err.println(CONSOLE + "  message displayed on console for the end users");
	}

	/**
	 * Method for refresh current configuration
	 *
	 * @param config configuration providing the debug options
	 */
	public void refresh(MigrationConfigEKM21 config) {

		String debugKinds = null;

		// config must not be null. Unlike init(), this reads the configuration even when the
		// system property set the options, and the result replaces them.
		debugKinds = config.getProperty(EKM21Debug.DEBUG);

		if (debugKinds == null) {
			// trace() is called on the static instance, not this one, and throws
			// NullPointerException once shutdown() has cleared it.
			debug.trace(EKM21Debug.ALL, CLASS_NAME, "refresh", "No debug setting in the configuration file, refresh failed");
			EKM21Debug.args.add(EKM21Debug.ALL);
		} else {
			if (this.inited) {
				EKM21Debug.configImpl = config;
				debugKinds = debugKinds.toLowerCase();
				String delimiter = ",";
				// "> 0" ignores a ';' in the first position, while init() uses "!= -1"; both treat
				// a single ';' as switching the delimiter for the whole string.
				if (debugKinds.indexOf(";") > 0)
					delimiter = ";";
				StringTokenizer tokenizer = new StringTokenizer(debugKinds, delimiter);
				// Iteration together with clear() needs the set's own lock; the synchronized
				// wrapper only guards single calls. Holding it keeps isOn from seeing a
				// half-filled set.
				synchronized (EKM21Debug.args) {
					EKM21Debug.args.clear();
					while (tokenizer.hasMoreTokens()) {
						String oneToken = tokenizer.nextToken().trim();
						EKM21Debug.args.add(oneToken);
					}
				}
			} else
				try {
					debug.init(config);
				} catch (KeyManagerException e) {
					debug.trace(EKM21Debug.SERVER, CLASS_NAME, "refresh", e);
				}
		}
	}

	/**
	 * shutdown debug: closes the log handler and drops the singular instance
	 *
	 * @throws KeyManagerException
	 */
	public void shutdown() throws KeyManagerException {
		// Fails with a NullPointerException if no file handler was ever installed or shutdown()
		// has already run.
		handler.flush();
		try {
			handler.close();
		} catch (SecurityException e1) {
			//ignore
		}
		logger.removeHandler(handler);
		logger = null;
		handler = null;
		inited = false;
		// Dropping the singleton lets the next getInstance() build a fresh logger and handler. The
		// static args keep their values and are reused.
		EKM21Debug.debug = null;
	}

	/**
	 * Unlike getInstance(), this method is not synchronized, and getInstance() already calls init
	 * on its own; the extra init() call below does nothing because inited is set.
	 */
	public static EKM21Debug getDebug() {
		MigrationConfigEKM21 config = null;
		if (debug == null) {
			try {
				config = MigrationConfigEKM21.getInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			debug = getInstance();
			if (config != null) {
				try {
					debug.init(config);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return debug;
	}

	/**
	 * Installs a file handler at an explicit path, bypassing the configuration, and adds one
	 * option without clearing existing ones. The option is not lowered or split, and it is added
	 * even when the handler could not be created.
	 */
	public void init(String option, String fileName) throws KeyManagerException {

		try {

			File debugOutputFile = new File(fileName);
			if (!debugOutputFile.exists()) {
				File debugOutputPath = debugOutputFile.getParentFile();
				if (debugOutputPath != null && !debugOutputPath.exists())
					debugOutputPath.mkdirs();
			}

			Handler fileHandler = new FileHandler(fileName, true);
			fileHandler.setLevel(Level.ALL);
			fileHandler.setFormatter(new BasicFormatter());
			this.logger.removeHandler(this.handler);
			this.logger.addHandler(fileHandler);
			this.handler = fileHandler;

			System.out.println("EKM21Debug.init, completed; addHandler, file = " + fileName);
		} catch (IOException e) {
			System.out.println("EKM21Debug.init error, handler file = " + fileName + "; IOException: " + e.getMessage());
			// Uses the static instance, which can still be null when this is called on an instance
			// created before it was set.
			debug.trace(ALL, CLASS_NAME, "init", "Failed to create new log file \"" + fileName + "\", using previous value");
		} catch (SecurityException e) {
			System.out.println("EKM21Debug.init error, handler file = " + fileName + "; SecurityException: " + e.getMessage());
			debug.trace(ALL, CLASS_NAME, "init", "SecurityException initializing new log Handler, using previous value");
		} catch (Exception e) {
			e.printStackTrace();
		}

		EKM21Debug.args.add(option);
	}
}
