package com.ibm.tklm.common.debug;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;

/**
 * Debug tracing for the key manager server.
 *
 * Each debug option (category, e.g. klmapi, klmstoreapi, config, console) traces through its own
 * log4j logger below "com.ibm.tklm.debug". A category is on when the configuration property
 * "debug" (e.g. debug=klmapi,klmstoreapi or debug=all) names it, or when the system property
 * com.ibm.tklm.keyserver.ekm.debug does; that system property replaces the configuration's
 * options. The output goes to the file named by "debug_output_file" (relative names are taken
 * below the config root), else to the console.
 */
public class KMSDebug {

	/**
	 * The name of this class, as it appears in its own trace lines.
	 */
	private static final String CLASS_NAME = KMSDebug.class.getName();

	/** Name of the log4j logger that is the parent of all category loggers */
	public static final String LOGGER_NAME = "com.ibm.tklm.debug";

	/** Name of the configuration property holding the debug options */
	public static final String DEBUG = "debug";

	/** Name of the configuration property holding the debug output file */
	public static final String DEBUG_OUTPUT_FILE = "debug_output_file";

	public static final String AUDIT = "audit";
	public static final String SERVER = "server";
	public static final String CONFIG = "config";
	public static final String ADMIN = "admin";
	public static final String TRANSPORT = "transport";
	public static final String LOGIC = "logic";
	public static final String KEYSTORE = "keystore";
	public static final String KLMAPI = "klmapi";
	public static final String KLMMBEAN = "klmmbean";
	public static final String KLMCLI = "klmcli";
	public static final String KLMSTOREAPI = "klmstoreapi";
	public static final String MIGRATE = "migrate";
	public static final String SCHEDULER = "scheduler";
	public static final String REPLICATION = "replication";

	/** turns every category on */
	public static final String ALL = "all";

	/** messages for the end users; also turns every category on, like EKM21Debug */
	public static final String CONSOLE = "console";

	/** turns debugging off */
	public static final String NONE = "none";

	/** Build identifier, reported in the KMIP vendor identification */
	public static String build_version = null;

	/**
	 * The single instance. It is created lazily by getInstance() and is never replaced.
	 */
	private static KMSDebug debug;

	/**
	 * This set is static and synchronized because the static initializer and init(Config) fill it
	 * while tracing threads read it through isOn. Its entries are lower-cased and trimmed, and
	 * never empty.
	 */
	private static final Set<String> args = Collections.synchronizedSet(new HashSet<String>());

	/** set when the system property gave the options; the configuration is then ignored */
	private static boolean runtimeSet = false;

	/**
	 * Java monitors are reentrant, so synchronized alone cannot stop a config load that traces
	 * from calling back into getDebug on the same thread; this flag breaks that loop.
	 */
	private static boolean initInProgress = false;

	/**
	 * Only the first failed config load is printed, although each later getDebug call tries the
	 * load again.
	 */
	private static boolean configFailureReported = false;

	private final Logger logger;

	private FileAppender fileAppender;

	private ConsoleAppender consoleAppender;

	private boolean inited;

	static {
		// This is read once, at class load; later changes to the property have no effect. An empty
		// value still sets runtimeSet, so the configuration's options are ignored and nothing is
		// traced.
		String debugProperty = System.getProperty("com.ibm.tklm.keyserver.ekm.debug");
		if (debugProperty != null) {
			addOptions(debugProperty);
			runtimeSet = true;
		}
	}

	protected KMSDebug() {
		logger = Logger.getLogger(LOGGER_NAME);
		// Level ALL lets every category logger inherit a level that passes debug; the filtering is
		// done by isOn.
		logger.setLevel(Level.ALL);
		// the trace goes only to the debug output, not to the appenders of the root logger
		logger.setAdditivity(false);
		// console until init(Config) names an output file
		setOutput(null);
	}

	/**
	 * Gives back the single instance; creates it if it does not exist yet. It is not initialized
	 * from the configuration; see init(Config) and getDebug().
	 */
	public static synchronized KMSDebug getInstance() {
		if (debug == null) {
			debug = new KMSDebug();
			// getPackage() can be null, and the manifest may have no implementation version; in
			// both cases "local" is used.
			String version = KMSDebug.class.getPackage() != null
					? KMSDebug.class.getPackage().getImplementationVersion() : null;
			build_version = (version != null) ? version : "local";
		}
		return debug;
	}

	/**
	 * Gives back the single instance; the component name is not used, all components share the
	 * categories of the one instance.
	 */
	public static KMSDebug getInstance(String component) {
		// The component argument is ignored.
		return getInstance();
	}

	/**
	 * Gives back the single instance, initialized from the server configuration when it can be read.
	 */
	public static synchronized KMSDebug getDebug() {
		KMSDebug d = getInstance();
		// initInProgress: the configuration may itself trace while it loads
		if (!d.inited && !initInProgress) {
			initInProgress = true;
			try {
				Config config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
				config.init();
				d.init(config);
			} catch (Throwable e) {
				// Any Throwable is caught, so tracing keeps working on the console without a
				// configuration. Because inited stays false, the next call tries again.
				if (!configFailureReported)
					System.out.println("KMSDebug.getDebug, config not available: " + e);
				configFailureReported = true;
			} finally {
				initInProgress = false;
			}
		}
		return d;
	}

	/**
	 * Reads the debug options ("debug") and the output file ("debug_output_file") from the
	 * configuration. Runs once per instance.
	 */
	public synchronized void init(Config config) throws KLMException {
		// A null config returns without setting inited, so a later call with a real config still
		// applies it.
		if (inited || config == null)
			return;
		// This is set before reading, so init runs at most once even if a read below throws.
		inited = true;
		// The system property wins for the options only; the output file still comes from the
		// configuration.
		if (!runtimeSet) {
			Object options = config.get(DEBUG);
			args.clear();
			if (options != null)
				addOptions(options.toString());
		}
		Object file = config.get(DEBUG_OUTPUT_FILE);
		setOutput(file == null ? null : file.toString());
		// With kind "all", this line is written only when "all" or "console" is among the options.
		trace(ALL, CLASS_NAME, "init", "debug options " + args + ", build " + build_version);
	}

	private static void addOptions(String options) {
		String lower = options.toLowerCase();
		// A semicolon anywhere makes it the only delimiter. For example, "KlmApi; config" gives
		// {klmapi, config}, while "a;b,c" gives {a, "b,c"}.
		String delimiter = lower.indexOf(';') != -1 ? ";" : ",";
		StringTokenizer tokenizer = new StringTokenizer(lower, delimiter);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			if (token.length() > 0)
				args.add(token);
		}
	}

	private void setOutput(String fileName) {
		Layout layout = new PatternLayout("[%d{yyyy-MM-dd HH:mm:ss.SSS}] %t %c{1} %m%n");
		// A null or blank name keeps the current output, or falls back to the console.
		if (fileName != null && fileName.trim().length() > 0) {
			File f = new File(fileName.trim());
			// A relative name is taken below the tklm.config.root property; without that property
			// it is relative to the working directory.
			if (!f.isAbsolute()) {
				String root = System.getProperty("tklm.config.root");
				if (root != null)
					f = new File(root, fileName.trim());
			}
			// For the same file, the open appender is kept rather than reopened.
			if (fileAppender != null && f.getAbsolutePath().equals(fileAppender.getFile()))
				return;
			try {
				File parent = f.getAbsoluteFile().getParentFile();
				if (parent != null && !parent.exists())
					parent.mkdirs();
				// The new appender is opened before the old one is removed, so a failure keeps the
				// current output. The file is opened in append mode, so existing content is kept.
				FileAppender appender = new FileAppender(layout, f.getAbsolutePath(), true);
				if (fileAppender != null) {
					logger.removeAppender(fileAppender);
					fileAppender.close();
				}
				if (consoleAppender != null) {
					logger.removeAppender(consoleAppender);
					consoleAppender = null;
				}
				fileAppender = appender;
				logger.addAppender(appender);
				return;
			} catch (IOException e) {
				System.out.println("KMSDebug.init error, debug output file = " + f + "; " + e.getMessage());
			}
		}
		// The console is added only when there is no output at all; a failed switch keeps the
		// current file.
		if (fileAppender == null && consoleAppender == null) {
			consoleAppender = new ConsoleAppender(layout, ConsoleAppender.SYSTEM_OUT);
			logger.addAppender(consoleAppender);
		}
	}

	/**
	 * Whether tracing is on for the given category: it, "all" or "console" is among the options.
	 */
	public boolean isOn(String kind) {
		if (kind == null)
			return false;
		String k = kind.toLowerCase();
		// "none" beats everything. For example, debug=all,none traces nothing.
		if (k.equals(NONE) || args.contains(NONE))
			return false;
		if (args.contains(ALL) || args.contains(CONSOLE))
			return true;
		return args.contains(k);
	}

	private Logger category(String kind) {
		// This is a child of LOGGER_NAME, for example LOGGER_NAME + ".klmapi". It has no appenders
		// of its own, so its lines reach the parent's appenders through additivity.
		return Logger.getLogger(LOGGER_NAME + "." + (kind == null ? ALL : kind.toLowerCase()));
	}

	private void log(String kind, String className, String methodName, String msg, Throwable t) {
		category(kind).debug(className + " " + methodName + " " + msg, t);
	}

	public void trace(String kind, String className, String methodName, String msg) {
		if (isOn(kind))
			log(kind, className, methodName, msg, null);
	}

	public void trace(String kind, String className, String methodName, String msg, Object[] params) {
		if (isOn(kind))
			log(kind, className, methodName, msg + " " + format(params), null);
	}

	public void trace(String kind, String className, String methodName, byte[] param) {
		if (isOn(kind))
			log(kind, className, methodName, param == null ? "null" : java.util.HexFormat.ofDelimiter(" ").formatHex(param), null);
	}

	public void trace(String kind, String className, String methodName, Throwable param) {
		if (isOn(kind))
			log(kind, className, methodName, "", param);
	}

	public void trace(String kind, String className, String methodName, String msg, Throwable param) {
		if (isOn(kind))
			log(kind, className, methodName, msg, param);
	}

	public void entry(String kind, String className, String methodName) {
		if (isOn(kind))
			log(kind, className, methodName, "ENTRY", null);
	}

	public void entry(String kind, String className, String methodName, Object... params) {
		if (isOn(kind))
			log(kind, className, methodName, "ENTRY " + format(params), null);
	}

	public void entry(String kind, String className, String methodName, Object param) {
		if (isOn(kind))
			log(kind, className, methodName, "ENTRY " + param, null);
	}

	public void exit(String kind, String className, String methodName) {
		if (isOn(kind))
			log(kind, className, methodName, "RETURN", null);
	}

	public void exit(String kind, String className, String methodName, Object value) {
		if (isOn(kind))
			log(kind, className, methodName, "RETURN " + (value instanceof Object[] ? format((Object[]) value) : String.valueOf(value)), null);
	}

	public void exit(String kind, String className, String methodName, boolean value) {
		// Primitive values are boxed and go through the Object overload.
		exit(kind, className, methodName, Boolean.valueOf(value));
	}

	public void exit(String kind, String className, String methodName, int value) {
		exit(kind, className, methodName, Integer.valueOf(value));
	}

	public void exit(String kind, String className, String methodName, long value) {
		exit(kind, className, methodName, Long.valueOf(value));
	}

	/**
	 * A null array gives "null" and an empty one gives "{}". Null elements are written as "null",
	 * for example "{1, null}".
	 */
	private static String format(Object[] params) {
		if (params == null)
			return "null";
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < params.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(params[i]);
		}
		return sb.append('}').toString();
	}
}
