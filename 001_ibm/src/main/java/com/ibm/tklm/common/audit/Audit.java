package com.ibm.tklm.common.audit;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The server's audit log. init(Config) reads which event types (Audit.event.types) and outcomes
 * (Audit.event.outcome) are audited and the log file (Audit.handler.file.name, relative to the
 * config location); record(event) appends one line per audited event to that file.
 */
public class Audit {

	/**
	 * These names must stay lower case: setting tokens are lower-cased, and isOn lower-cases the
	 * type and outcome before comparing.
	 */
	public static final String RUNTIME = "runtime";
	public static final String AUTHENTICATION = "authentication";
	public static final String AUTHORIZATION = "authorization";
	/** The type of the end of a login session, as the Audit.event.types setting names it. */
	public static final String AUTHORIZATION_TERMINATE = "authorization_terminate";
	public static final String CONFIGURATION_MANAGEMENT = "configuration_management";
	public static final String RESOURCE_MANAGEMENT = "resource_management";
	public static final String KEY_MANAGEMENT = "key_management";
	public static final String REPLICATION = "replication";
	public static final String ALL = "all";
	public static final String NONE = "none";
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";

	public static final String EVENT_TYPES = "Audit.event.types";
	public static final String EVENT_OUTCOME = "Audit.event.outcome";
	public static final String FILE_NAME = "Audit.handler.file.name";

	/**
	 * Relative, so setUp resolves it under TKLMUtil.TKLM_ROOT.
	 */
	protected static final String DEFAULT_FILE_NAME = "logs" + File.separator + "audit" + File.separator + "sklm_audit.log";

	private static final String CLASS_NAME = Audit.class.getName();

	private static Audit theInstance = null;

	private final Set<String> types = new HashSet<String>();
	private final Set<String> outcomes = new HashSet<String>();
	private File logFile = null;

	protected Audit() {
	}

	/**
	 * Lazily created singleton; synchronized so two first callers cannot each build one.
	 */
	public static synchronized Audit getInstance() {
		if (theInstance == null) {
			theInstance = new Audit();
		}
		return theInstance;
	}

	/**
	 * Reads the audit settings. Without a configuration nothing is audited.
	 */
	public synchronized void init(Config config) throws KLMException {
		// A null configuration keeps the current settings. On a new instance logFile is still
		// null, so isOn is false for everything.
		if (config == null) {
			return;
		}
		setUp((String) config.get(EVENT_TYPES), (String) config.get(EVENT_OUTCOME), (String) config.get(FILE_NAME));
	}

	/**
	 * Sets the audited types and outcomes (lists separated by ',' or ';') and the log file.
	 */
	protected synchronized void setUp(String typeList, String outcomeList, String fileName) {
		// Both sets are rebuilt on every call, so a later setUp fully replaces the earlier
		// settings.
		types.clear();
		outcomes.clear();
		// A null type list audits no type, and a null outcome list means both success and failure.
		// Example: "Runtime; Key_Management," gives {runtime, key_management}.
		addTokens(typeList, types);
		addTokens(outcomeList == null ? SUCCESS + "," + FAILURE : outcomeList, outcomes);
		// A null or blank name falls back to DEFAULT_FILE_NAME.
		if (fileName == null || fileName.trim().length() == 0) {
			fileName = DEFAULT_FILE_NAME;
		}
		File f = new File(fileName.trim());
		// A relative name is taken under TKLM_ROOT.
		if (!f.isAbsolute()) {
			f = new File(TKLMUtil.TKLM_ROOT, fileName.trim());
		}
		logFile = f;
		KMSDebug.getInstance().trace(KMSDebug.AUDIT, CLASS_NAME, "setUp", "types " + types + ", outcomes " + outcomes + ", file " + logFile);
	}

	private static void addTokens(String list, Set<String> set) {
		if (list == null) {
			return;
		}
		StringTokenizer st = new StringTokenizer(list.toLowerCase(), ",;");
		while (st.hasMoreTokens()) {
			String t = st.nextToken().trim();
			if (t.length() > 0) {
				set.add(t);
			}
		}
	}

	/**
	 * True when events of the type with the given outcome ("success" or "failure") are audited.
	 */
	public synchronized boolean isOn(String type, String outcome) {
		// "none" wins over every other token, "all" included. A log file that was never set turns
		// auditing off.
		if (logFile == null || types.contains(NONE)) {
			return false;
		}
		boolean typeOn = types.contains(ALL) || (type != null && types.contains(type.toLowerCase()));
		return typeOn && outcome != null && outcomes.contains(outcome.toLowerCase());
	}

	/**
	 * Appends the event to the audit log when its type and outcome are audited.
	 */
	public synchronized void record(AuditEvent event) throws KLMException {
		// getOutcome is never null, because the AuditEvent constructor turns a null outcome into
		// success. isOn being true also means logFile is set.
		if (event == null || !isOn(event.getEventType(), event.getOutcome().toString())) {
			return;
		}
		File parent = logFile.getParentFile();
		// The directory is created on the first write, so it need not exist when setUp runs.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Writer w = null;
		try {
			// The file is opened in append mode for each event and closed afterwards, so lines
			// from earlier runs are kept.
			w = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8);
			w.write(event.toString());
			w.write(TKLMUtil.LINE_SEP);
			w.flush();
		} catch (IOException e) {
			throw new KLMException(e);
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
